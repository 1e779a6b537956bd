package m.client.android.library.core.utils;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import m.client.android.library.core.common.CommonLibHandler;

/**
 * Paths of the framework. A page names files through aliases: "app://x" lies under the app's root
 * folder (CommonLibHandler.g_strRootDir), "ext://x" under the shared external storage; a
 * "file://" path or an absolute path is taken as it is, and any other relative path lies under
 * the app's root folder.
 */
public class IOUtils {
    private static final String SCHEME_APP = "app";
    private static final String SCHEME_EXT = "ext";
    private static final String SCHEME_FILE = "file";

    /** Mount points of external storage besides /storage/. */
    public static String[] externalMountPath = {"/sdcard", "/mnt/sdcard", "/mnt/extSdCard"};

    /**
     * The bytes of an asset, or null when the app has no such asset.
     */
    public static byte[] getBytesFromAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static String getRealPath(Context context, String path) {
        if (path.startsWith(SCHEME_APP + "://")) {
            return join(appRoot(context), path.substring(SCHEME_APP.length() + 3));
        }
        if (path.startsWith(SCHEME_EXT + "://")) {
            return join(extRoot(), path.substring(SCHEME_EXT.length() + 3));
        }
        if (path.startsWith(SCHEME_FILE + "://")) {
            return path.substring(SCHEME_FILE.length() + 3);
        }
        return path.startsWith("/") ? path : join(appRoot(context), path);
    }

    /**
     * The alias-relative part of a full path: getRealPath(scheme + "://" + relative) gives it back.
     */
    public static String getRelativePathFromFullpath(String fullPath) {
        String root = rootOf(fullPath);
        return root == null ? fullPath : fullPath.substring(root.length()).replaceFirst("^/+", "");
    }

    public static String getSchemeFromFullpath(String fullPath) {
        String root = rootOf(fullPath);
        if (root == null) {
            return SCHEME_FILE;
        }
        return root.equals(CommonLibHandler.getInstance().g_strRootDir) ? SCHEME_APP : SCHEME_EXT;
    }

    private static String rootOf(String fullPath) {
        String app = CommonLibHandler.getInstance().g_strRootDir;
        if (app != null && isUnder(fullPath, app)) {
            return app;
        }
        String ext = extRoot();
        return isUnder(fullPath, ext) ? ext : null;
    }

    private static boolean isUnder(String path, String root) {
        return path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/");
    }

    private static String appRoot(Context context) {
        String root = CommonLibHandler.getInstance().g_strRootDir;
        return root != null ? root : context.getFilesDir().getAbsolutePath();
    }

    private static String extRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private static String join(String root, String relative) {
        return new File(root, relative.replaceFirst("^/+", "")).getPath();
    }
}
