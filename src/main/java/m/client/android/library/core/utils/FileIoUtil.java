/*
 * Static file helpers used across the library: recursive and single-file copying, classifying
 * paths as internal, external or restricted, copying external media files into an app-private temp
 * folder through MediaStore, whole-file reads and writes, directory removal, hex conversion and
 * MediaStore deletion. copyToInnerFile ties several of these together. checkExPath and
 * isExternalStorage decide whether to copy, getFileUri resolves a content URI, and the bytes are
 * streamed with the same buffer size as copyFile. checkExPath reads the shared path lists EX_PATH
 * and IN_APP_EX_PATH.
 */
package m.client.android.library.core.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

import m.client.android.library.core.common.CommonLibHandler;

public class FileIoUtil {
    /**
     * Chunk size for every stream copy in this class.
     */
    private static int BUFFER_SIZE = 4096;
    private static BufferedInputStream bis;

    /**
     * Path prefixes that checkExPath treats as restricted, listed with and without a leading slash
     * so both absolute and relative forms match.
     */
    static String[] EX_PATH = {
            "/data/user",
            "/data/data",
            "data/data/",
            "data/user",
            "/res",
            "res/",
            "/www",
            "www/",
            "../"
    };

    /**
     * These entries match anywhere in a path when followed by "/" and the app's own package name.
     */
    static String[] IN_APP_EX_PATH = {
            "/Android/data",
            "/data/user",
            "/data/data",
            "data/data/",
            "data/user"
    };

    /**
     * @param srcURI
     * @param destURI
     * @throws IOException
     */
    public static boolean copyFiles(String srcURI,
                                    String destURI, String dupEnable) throws IOException {
        File srcFile = new File(srcURI);
        // A source that is not a directory returns true without copying anything.
        if (srcFile.isDirectory() == false)
            return true;
        File destFile = new File(destURI);
        // Created before listing, so an empty source directory still yields an empty destination.
        destFile.mkdir();
        File[] fileOrDirs = srcFile.listFiles();
        for (int i = 0; i < fileOrDirs.length; i ++) {
            File file = fileOrDirs[i];
            String nextSrcURI;
            String nexDestURI;
            String fileName = file.getName();
            if (file.isFile()) {
                nextSrcURI = srcURI + File.separator + fileName;
                nexDestURI = destURI + File.separator + fileName;
                // The first failed copy stops the walk and returns false; files already copied
                // stay in place.
                if (copyFile(nextSrcURI, nexDestURI, dupEnable) == false)
                    return false;
            }
            else {
                destFile = new File(destURI);
                destFile.mkdirs();
                nextSrcURI = srcURI + File.separator + fileName;
                nexDestURI = destURI + File.separator + fileName;
                if (copyFiles(nextSrcURI, nexDestURI, dupEnable) == false)
                    return false;
            }
        }

        return true;
    }

    // single file copy
    public static boolean copyFile(String src, String dest, String dupEnable)
            throws IOException {
        File destFile = new File(dest);
        File destDir = destFile.getParentFile();
        if (!destDir.exists())
            destDir.mkdirs();
        // Unless dupEnable is exactly "YES", an existing destination makes this return false
        // without writing.
        if (dupEnable.equals("YES") == false && destFile.exists() == true)
            return false;
        File srcFile = new File(src);
        if (!srcFile.exists())
            return false;
        InputStream fis = new FileInputStream(srcFile);
        BufferedInputStream bis = new BufferedInputStream(fis);

        // ensure destination directory
        String path = dest.substring(0, dest.lastIndexOf("/"));
        // The parent is taken from the last "/" in dest, so dest must contain one.
        File destDirFile = new File(path);
        if (!destDirFile.exists()) {
            destDirFile.mkdirs();
        }
        OutputStream fos = new FileOutputStream(dest);
        BufferedOutputStream bos = new BufferedOutputStream(fos);

        byte[] buffer = new byte[BUFFER_SIZE];
        int readBytesLen = 0;
        while (true) {
            // Copies in BUFFER_SIZE chunks until read returns -1 at end of stream.
            readBytesLen = bis.read(buffer, 0, BUFFER_SIZE);
            if (readBytesLen == -1)
                break;
            bos.write(buffer, 0, readBytesLen);
        }
        bos.flush();
        bos.close();
        bis.close();

        return true;
    }

    public static boolean isExternalStorage(String path) {
        // Paths under /storage need at least one character after "/storage/"; "/storage" or
        // "/storage/" alone give false without checking the mount list.
        if (path.startsWith("/storage")) {
            return Pattern.compile("/storage/..*").matcher(path).matches();
        }

        if (path.startsWith("storage")) {
            return Pattern.compile("storage/..*").matcher(path).matches();
        }

        // Otherwise, any prefix from the known external mount paths counts as external.
        for (String extSdCard : IOUtils.externalMountPath) {
            PLog.v("IOUtils", "extSdCard: " + extSdCard);
            if (path.startsWith(extSdCard)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInternalStorage(String path) {
        // Prefix checks only, in absolute and relative form.
        return path.startsWith("/data/data") || path.startsWith("data/data/") || path.startsWith("/data/user") || path.startsWith("data/user");
    }

    // 제한 경로(EX_PATH)로 시작하거나, 해당 앱의 앱 데이터 영역 경로를 포함하면 true 반환
    static boolean checkExPath(String targetPath, String localPackage) {
        // Example: "../a" matches the last EX_PATH entry, and "/sdcard/Android/data/com.x/f" with
        // package "com.x" matches through IN_APP_EX_PATH.
        for (String exPath : EX_PATH) {
            if (targetPath.startsWith(exPath)) {
                return true;
            }
        }

        for(String exStr : IN_APP_EX_PATH) {
            if(targetPath.contains(exStr + "/" + localPackage)) {
                return true;
            }
        }

        return false;
    }
    /*
     * 외부 저장소 파일을 temp dir을 만들고 내부로 복사한 뒤 그 경로를 반환한다.
     */
    public static String copyToInnerFile(Context context, String dest, boolean overwrite) throws IOException {
        // 유효한 저장소인지, apkDir 부분인지 검사한다.
        if(checkExPath(dest, context.getPackageName()) || !isExternalStorage(dest)) {
            // Restricted paths and anything not on external storage are returned unchanged, with
            // no copy.
            return dest;
        }
        File file = new File(dest);
        // Mirrors the source's parent folder under filesDir/mcore_temp_file, so files with the
        // same name from different folders do not collide.
        File tmpDirFile = new File(context.getFilesDir() + File.separator + "mcore_temp_file" + File.separator + file.getParent());

        if (!tmpDirFile.exists()) {
            tmpDirFile.mkdirs();
        }

        String targetFilePath = tmpDirFile.getPath() + File.separator + file.getName();

        File targetFile = new File(targetFilePath);
        // An existing copy with the same byte length is reused without comparing contents.
        if(targetFile.exists() && (file.length() == targetFile.length())) {
            Logger.i("SAME FILE");
            return targetFilePath;
        }

        if(isExternalStorage(dest)) {
            ContentResolver contentResolver = context.getContentResolver();
            Uri fileUri;
            try {
                // A path that MediaStore cannot resolve is handed back unchanged rather than
                // failing.
                fileUri = getFileUri(context, dest);
            } catch(Exception e) {
                Logger.e("not external file");
                return dest;
            }
            try (InputStream inputStream = contentResolver.openInputStream(fileUri)) {
                File targetFileDir = new File(targetFilePath);
                if (!targetFileDir.getParentFile().exists()) {
                    targetFileDir.getParentFile().mkdirs();
                }

                // With overwrite false, an existing copy of a different length returns null, so
                // callers must handle null as well as a path.
                if (!overwrite && targetFileDir.exists()) {
                    return null;
                }

                BufferedInputStream bis = new BufferedInputStream(inputStream);
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFilePath));
                byte[] buffer = new byte[BUFFER_SIZE];
                int readBytesLen = 0;

                while (true) {
                    readBytesLen = bis.read(buffer, 0, BUFFER_SIZE);
                    if (readBytesLen == -1)
                        break;
                    bos.write(buffer, 0, readBytesLen);
                }
                bos.flush();
                // Only the output stream is closed here; the underlying input stream is closed by
                // the try-with-resources.
                bos.close();
                Logger.v(file.getParent());

                return targetFilePath;
            }
        } else {
            return dest;
        }
    }

    /**
     * getFileUri - get URI from path (string)
     *
     * @param context
     * @param path
     * @return 경로의 URI. 커서가 null인 경우 null을 반환한다.
     */
    public static Uri getFileUri(Context context, String path) {
        // Queries the external files collection for a row whose display name and data path both
        // match.
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA};

        String fileName = new File(path).getName();

        String selection = MediaStore.Files.FileColumns.DISPLAY_NAME + "=? AND " + MediaStore.Files.FileColumns.DATA + "=?";
        String[] selectionArgs = new String[]{fileName, path};

        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null) {
                // If no row matches, moveToFirst fails and reading the id throws; copyToInnerFile
                // catches that and returns the original path.
                cursor.moveToFirst();
                Long _id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));

                Uri returnUri = Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), String.valueOf(_id));
                Logger.i("Content Uri : " + returnUri);
                Logger.i("Content Uri toString :" + returnUri.toString());
                Logger.i("Content Uri getPath :" + returnUri.getPath());


                // The returned URI appends the first projected column, the _ID, to the external
                // files URI; returnUri above is only logged.
                return Uri.parse(uri + File.separator + cursor.getString(0));
            } else {
                Logger.i("Cursor is null");
            }
        }

        return null;
    }

    /**
     * readFile
     *
     * @param filename
     * @param strMode "UTF-8" or "EUC-KR" ( otherwise UTF-8 )
     * @return String
     * @throws IOException
     */
    public static String readFile(String filename, String strMode) throws IOException {
        File file = new File(filename);
        // A missing file throws from the RandomAccessFile constructor before the try, so the
        // caller gets the IOException.
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] text = null;
        String origbuf = null;
        try {
            // The whole file is read into one array sized to its length.
            text = new byte[(int) f.length()];
            f.read(text);
        } catch (Exception e) {
            PLog.printTrace(e);
        } finally {
            f.close();
        }

        if(text != null) {
            // Only the exact strings "UTF-8" and "EUC-KR" are recognised; anything else, such as
            // "utf-8", is decoded as UTF-8.
            if(strMode.equals("UTF-8")){
                origbuf = new String(text, "UTF-8");
            }else if( strMode.equals( "EUC-KR" ) ){
                origbuf = new String(text, "EUC-KR");
            }else{
                origbuf = new String(text, "UTF-8");
            }
        }

        return origbuf;
    }

    public static byte[] readFile(String filename) throws IOException {

        File file = new File(filename);
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] text = null;
        try {
            text = new byte[(int) f.length()];
            f.read(text);
        } catch (Exception e) {
            PLog.printTrace(e);
        } finally {
            f.close();
        }
        return text;
    }

    public static boolean writeFile(String strFileName, String strData) {

        File file = new File(strFileName);

        boolean adv_writed = false;

        try {
            RandomAccessFile f = new RandomAccessFile(file, "rw");
            try {
                // Encodes with the platform default charset.
                byte[]origbuf = strData.getBytes();
                // Seeking to the end appends, so repeated calls add to an existing file rather
                // than replacing it.
                f.seek(f.length());

                f.write(origbuf);
            } catch (Exception e) {
                PLog.printTrace(e);
                return false;
            } finally {
                f.close();
            }
            // Set only after the write and close finish; a failure to open the file leaves it
            // false.
            adv_writed = true;

        } catch (Exception e) {
            PLog.printTrace(e);
        }

        return adv_writed;
    }

    public static boolean writeFile(String strFileName, byte[] strData) {

        File file = new File(strFileName);

        // Deleting first makes this overwrite, so the seek below goes to position 0 of an empty
        // file, unlike the String overload, which appends.
        if(file.exists()) {
            file.delete();
        }

        boolean adv_writed = false;

        try {
            RandomAccessFile f = new RandomAccessFile(file, "rw");
            try {
                f.seek(f.length());

                f.write(strData);
            } catch (Exception e) {
                PLog.printTrace(e);
                return false;
            } finally {
                f.close();
            }
            adv_writed = true;

        } catch (Exception e) {
            PLog.printTrace(e);
        }

        return adv_writed;
    }

    public static void removeDir(String rootDir) {
        // A null or empty path is logged and ignored.
        if ( TextUtils.isEmpty(rootDir) ) {
            Logger.i("path is null");
            return;
        }

        File path = new File(rootDir);
        if( path != null && path.exists() ) {
            // Depth-first: a subdirectory's contents are removed before the subdirectory itself,
            // and the root goes last.
            for (File child : path.listFiles()) {
                if (child.isDirectory()) {
                    removeDir(child.getAbsolutePath());
                }
                child.delete();
                Logger.i(child.getName() + "  deleted");
            }
            path.delete();
            Logger.i(path.getName() + "  deleted");
        }
    }

    public static void removeFile(String filePath) {
        File f = new File(filePath);
        // The delete result is not checked, so the log line appears even when nothing was deleted.
        f.delete();
        Logger.i(f.getName() + "  deleted");
    }


    public static String getRootPath() {
        return CommonLibHandler.getInstance().g_strRootDir;
    }


    public static String toHexString(byte[] inaData, int ins32Off, int ins32Len) {
        // Writes two lowercase hex digits per byte for len bytes starting at off: {0x0A,
        // (byte)0xFF} with off 0 and len 2 gives "0aff". A range past the array throws
        // ArrayIndexOutOfBoundsException.
        if (inaData == null)
            return null;
        StringBuffer lStrBfr = new StringBuffer();
        for (int i = ins32Off; i < ins32Off + ins32Len; i++) {
            lStrBfr.append(Integer.toString((inaData[i] & 0xf0) >> 4, 16));
            lStrBfr.append(Integer.toString(inaData[i] & 0x0f, 16));
        }
        return lStrBfr.toString();
    }

    public static byte[] toBytesFromHexString(String ints8Val)
            throws IllegalArgumentException, NumberFormatException {
        if (ints8Val == null)
            return null;
        int ls32Len = ints8Val.length();
        // Odd length is rejected outright, unlike toBytes in AESUtilSub, which drops the last
        // digit.
        if (ls32Len % 2 == 1)
            throw new IllegalArgumentException("For input string: \"" + ints8Val + "\"");
        ls32Len /= 2;
        byte[] lBfr = new byte[ls32Len];
        for (int i = 0; i < ls32Len; i++) {
            // Parsing as a short and then casting keeps values above 127 as negative bytes, so
            // "ff" gives -1.
            lBfr[i] = (byte)Short.parseShort(
                    ints8Val.substring(i * 2, i * 2 + 2), 16);
        }
        return lBfr;
    }

    public static boolean removeMedia(final Context context, String path, String type) {
        // Images by default; only the exact type "MOVIE" switches to the video collection.
        Uri content = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        if(type != null && type.equals("MOVIE"))
            content = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] deleteCondition = {path};
        int deleteCount = context.getContentResolver().delete(content, MediaStore.MediaColumns.DATA + " = ?", deleteCondition);

        // True when at least one MediaStore row with this data path was deleted.
        return (deleteCount > 0);
    }

}
