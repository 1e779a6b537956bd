/*
 * Exposes document-viewing calls to the hybrid web page and sends each request to one of three
 * viewers. Remote URLs go to an in-app DocViewerActivity that loads them through Google Docs
 * Viewer. PDFs go to an activity chosen by class name. Other files go to whatever external app
 * handles an ACTION_VIEW intent for a MIME type guessed from the path. Arguments arrive as JSON
 * strings: the wn2Plugin* methods answer synchronously with a JSON string holding status and
 * message, while exWnDocViewer and its helpers report problems through toasts or the page's
 * CBExWNViewer JavaScript function. Remote files meant for local viewing are downloaded on a
 * background thread, which shares the progressDialog field with the UI thread that shows it.
 */
package m.client.library.plugin.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin bound to the hosting AbstractActivity (callerObject) and its WebView; every launch and
 * every JavaScript callback goes through these two objects.
 */
public class WNInterfaceViewer extends PluginInterface {
    private static final String TAG = "WNInterfaceViewer";
    /**
     * Size in bytes of the buffer used to copy a download to disk.
     */
    static final int BUFF_SIZE = 8192;

    /**
     * Default activity class name passed to ClassManager when a PDF is opened and the arguments
     * give no "page".
     */
    final String PDF_ACTIVITY = "MuPDFActivity";

    String version = "2.1.1.8";
    String date = "2022.06.27";
    String name = "Plug-In DocViewer";

    /** Shown while a document is being downloaded for viewing. */
    ProgressDialog progressDialog;

    public WNInterfaceViewer(AbstractActivity callerObject, WebView webView) {
        super(callerObject, webView);
    }

    @Override
    public void onPluginCreate(Activity activity) {
        // Reports this plugin's name, version and build string once, when the host creates the
        // plugin.
        Logger.versionInfo(name, version, date);
    }

    /**
     * Request code for startActivityForResult when the PDF activity is launched; the result
     * arrives in onPluginActivityResult below, which does nothing with it.
     */
    public static final int REQUEST_CODE = WNInterfaceViewer.class.hashCode();
    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, String data) {
    }

    /**
     * Entry point taking JSON with "url" and "local"; a missing key or unparsable JSON shows an
     * invalid-input toast and returns without opening anything.
     */
    public void exWnDocViewer(String cbtf, String agmt){
        String url = "";
        String local = "";

        try {
            JSONObject json = new JSONObject(agmt);
            url = json.getString("url");
            local = json.getString("local");
        } catch (Exception e){
            Toast.makeText(callerObject, "입력값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The comparison ignores case, so "true" and "True" both choose the download-and-view
        // path; any other value, including "false", opens the URL in Google Docs Viewer.
        if (local.toUpperCase().equals("TRUE")){
            docLocalViewer(url, agmt);
        } else {
            docActViewer(url, agmt);
        }
    }

    /**
     * Opens a remote document in DocViewerActivity through Google Docs Viewer and returns
     * {"status","message"} as a JSON string.
     */
    public String wn2PluginViewerDocGview(String urlString) {
        JSONObject jobj = new JSONObject();

        try {
            // Built only to validate the string: a value such as "abc" with no protocol throws
            // MalformedURLException, which yields the FAIL result and launches nothing.
            URL url = new URL(urlString);
            // Uri.encode escapes the whole target URL so its own query characters stay inside
            // Google's url parameter.
            String viewer_url = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(urlString);
            Intent docViewIntent = new Intent(webView.getContext(), DocViewerActivity.class);
            docViewIntent.putExtra("url", viewer_url);
            webView.getContext().startActivity(docViewIntent);

            // 최종 출력 결과
            try {
                jobj.put("status", "SUCCESS");
                jobj.put("message", "");
            }catch (JSONException je ) {
                je.printStackTrace();
            }

        } catch (MalformedURLException e) {
            try {
                jobj.put("status", "FAIL");
                jobj.put("message", "지원하지 않는 URL 형식입니다.");
            }catch (JSONException je ) {
                je.printStackTrace();
            }
        }

        return jobj.toString();
    }

    /**
     * Same as wn2PluginViewerDocGview, but it also reads "orientation" and "animation" from JSON
     * and passes them to DocViewerActivity as extras.
     */
    public String wn2PluginViewerDocOpenWithGoogleDocsViewer(String agmt) {

        Log.d(TAG, TAG + " wn2PluginViewerDocOpenWithGoogleDocsViewer:: " + agmt);

        String url = null;
        String orientation = null;
        String animation = null;

        JSONObject jobj = new JSONObject();

        // A missing key gives the parameter-error result; a URL that fails to parse gives the
        // unsupported-URL result. In both cases no activity is started.
        try {
            JSONObject json = new JSONObject(agmt);
            url = json.getString("url");
            orientation = json.getString("orientation");
            animation = json.getString("animation");

            // URL Create
           new URL(url);
            // Google Docs Viewer 적용
            String gview_url = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
            Intent docViewIntent = new Intent(webView.getContext(), DocViewerActivity.class);
            docViewIntent.putExtra("url", gview_url);
            docViewIntent.putExtra("orientation", orientation);
            docViewIntent.putExtra("animation", animation);
            webView.getContext().startActivity(docViewIntent);

            // 최종 출력 결과
            try {
                jobj.put("status", "SUCCESS");
                jobj.put("message", "SUCCESS");
            } catch (JSONException je) {
                je.printStackTrace();
            }

        } catch (JSONException e) {
            try {
                jobj.put("status", "FAIL");
                jobj.put("message", "파라메터가 올바르지 않습니다.");
            } catch (JSONException je) {
                je.printStackTrace();
            }
        } catch (MalformedURLException e) {
            try {
                jobj.put("status", "FAIL");
                jobj.put("message", "지원하지 않는 URL 형식입니다.");
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        return jobj.toString();
    }

    /**
     * Checks containment on canonical paths, so ".." segments and symlinks are resolved before
     * comparison. Appending the separator keeps "/sdcard2/x" from passing as inside "/sdcard". The
     * base itself also counts as inside, and any IOException counts as outside.
     */
    private boolean isInsideDirectory(File baseDir, File target) {
        try {
            String base = baseDir.getCanonicalPath();
            String resolved = target.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return resolved.equals(base) || resolved.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * For "/doc/a.pdf" this returns "doc/a.pdf". Input that is null or has no leading slash gives
     * "".
     */
    private String removeStartsFileSeparator(String strTarget) {
        if(strTarget != null && strTarget.startsWith("/")) {
            strTarget = strTarget.substring(1);
            removeStartsFileSeparator(strTarget);
        } else {
            return "";
        }

        return strTarget;
    }

    /**
     * Opens a local, asset or encrypted-variant file named by JSON "path", with "orientation" and
     * "animation". It returns a JSON result: SUCCESS once a viewer activity is launched, otherwise
     * FAIL with a reason.
     */
    public String wn2PluginViewerDocOpen(String agmt) {

        Log.d(TAG, TAG + " wn2PluginViewerDocOpen:: " + agmt);

        String path = null;
        String orientation = null;
        String animation = null;

        JSONObject jobj = new JSONObject();

        try {
            JSONObject json = new JSONObject(agmt);
            
            // "path" is read before the other two keys. If only "orientation" or "animation" is
            // missing, path stays set, the FAIL entries are written, and execution continues with
            // those values null; later puts replace the FAIL entries.
            path = json.getString("path");
            orientation = json.getString("orientation");
            animation = json.getString("animation");
        } catch (JSONException e) {
            //최종 출력 결과
            try {
                jobj.put("status", "FAIL");
                jobj.put("message", "파라메터가 올바르지 않습니다.");
            }catch (JSONException je ) {
                je.printStackTrace();
            }
        }

        // Reached with path null only when parsing failed before "path" was read, so the FAIL
        // result is already filled in.
        if (path == null) {
            return jobj.toString();
        }

        String real_path;

        if (path.startsWith("file://")) {
            real_path = path.replace("file://","");
            File storageRoot = Environment.getExternalStorageDirectory();
            real_path = storageRoot + "/" + real_path;
            if (!isInsideDirectory(storageRoot, new File(real_path))) {
                //최종 출력 결과
                try {
                    jobj.put("status", "FAIL");
                    jobj.put("message", "파라메터가 올바르지 않습니다.");
                }catch (JSONException je ) {
                    je.printStackTrace();
                }
                return jobj.toString();
            }
        } else {
            // Other forms are resolved by the library's IOUtils.getRealPath, with no containment
            // check here.
            real_path = IOUtils.getRealPath(callerObject, path);
        }

        try {
            File file = new File(real_path);

            // 에셋 파일 확인용 경로: file:///android_asset 뒤의 경로에서 앞의 / 제거
            String assetPathWithoutSeparator = removeStartsFileSeparator(real_path.startsWith("file:///android_asset")
                    ? real_path.substring("file:///android_asset".length()) : "");

            // Accepts the document if it exists as a plain file, as a ".enc" file, or as an asset
            // (plain or ".enc") under the path worked out above. For non-asset paths the asset
            // name is "" here.
            if ( FileUtil.isExistFile(real_path) || FileUtil.isExistFile(real_path+".enc") || FileUtil.isExistAssetsFile(callerObject.getApplicationContext(), assetPathWithoutSeparator) || FileUtil.isExistAssetsFile(callerObject.getApplicationContext(), assetPathWithoutSeparator + ".enc") )
            {

                Uri docUri = FileUtil.getUri(callerObject, real_path);

                Intent docViewIntent = new Intent(android.content.Intent.ACTION_VIEW);
                docViewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Types are matched by substring on the lowercased path, in the order below, and
                // the first match wins.
                String filePath = real_path.toLowerCase();
                // PDFs are shown in-app instead of by an external app. A non-empty "page" argument
                // names the activity class to use; it falls back to PDF_ACTIVITY when absent,
                // empty or unparsable.
                if (filePath.contains(".pdf")) {
                    String page = PDF_ACTIVITY;
                    try {
                        JSONObject pageJson = new JSONObject(agmt);
                        page = pageJson.optString("page");
                        if (TextUtils.isEmpty(page)) {
                            page = PDF_ACTIVITY;
                        }
                    } catch (Exception e) {
                    }
                    Intent intent = new Intent(callerObject, ClassManager.getClass(callerObject.getApplicationContext(), page));
                    intent.putExtra(MuPDFActivity.EXTRA_PDFFILENAME, real_path);
                    intent.putExtra("orientation", orientation);
                    intent.putExtra("animation", animation);
                    callerObject.startActivityForResult(intent, REQUEST_CODE);

                    //최종 출력 결과
                    try {
                        jobj.put("status", "SUCCESS");
                        jobj.put("message", "");
                    }catch (JSONException je ) {
                        je.printStackTrace();
                    }

                    // Returns right away, so the ACTION_VIEW intent prepared above is never used
                    // for PDFs.
                    return jobj.toString();
                } else if (filePath.contains(".hwp")) {
                    docViewIntent.setDataAndType(docUri, "application/hwp");
                } else if (filePath.contains(".png") || filePath.contains(".jpeg") || filePath.contains(".jpg") || filePath.contains(".gif") || filePath.contains(".tiff")) {
                    // Every image extension is sent with the single type image/jpeg.
                    docViewIntent.setDataAndType(docUri, "image/jpeg");
                } else if (filePath.contains(".doc") || filePath.contains(".docx")) {
                    docViewIntent.setDataAndType(docUri, "application/msword");
                } else if (filePath.contains(".xls") || filePath.contains(".xlsx")) {
                    docViewIntent.setDataAndType(docUri, "application/vnd.ms-excel");
                } else if (filePath.contains(".ppt") || filePath.contains(".pptx")) {
                    docViewIntent.setDataAndType(docUri, "application/vnd.ms-powerpoint");
                } else if (filePath.contains(".htm") || filePath.contains(".html") || filePath.contains(".txt")) {
                    // ".txt" is grouped with HTML here and sent as text/html, unlike
                    // ExDocumentViewer, which sends it as text/plain.
                    docViewIntent.setDataAndType(docUri, "text/html");
                } else {
                    //최종 출력 결과
                    try {
                        jobj.put("status", "FAIL");
                        jobj.put("message", "지원하지 않는 파일형식입니다.");
                    }catch (JSONException je ) {
                        je.printStackTrace();
                    }

                    return jobj.toString();
                }

                try {
                    // FLAG_GRANT_READ_URI_PERMISSION added above lets the receiving app read the
                    // Uri from FileUtil.getUri. If no app handles the type, the FAIL message is
                    // returned instead.
                    callerObject.startActivity(docViewIntent);

                    //최종 출력 결과
                    try {
                        jobj.put("status", "SUCCESS");
                        jobj.put("message", "SUCCESS");
                    }catch (JSONException je ) {
                        je.printStackTrace();
                    }
                } catch (ActivityNotFoundException e) {
                    //최종 출력 결과
                    try {
                        jobj.put("status", "FAIL");
                        jobj.put("message", "해당파일을 실행할 수 있는 어플리케이션이 없습니다.\n파일을 열 수 없습니다.");
                    }catch (JSONException je ) {
                        je.printStackTrace();
                    }

                }
            } else {
                //최종 출력 결과
                try {
                    jobj.put("status", "FAIL");
                    jobj.put("message", "File 없음");
                }catch (JSONException je ) {
                    je.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any other exception is only logged, so the caller gets whatever entries were already
            // written, possibly an empty "{}".
            e.printStackTrace();
        }

        return jobj.toString();
    }

    /**
     * Opens a remote URL in DocViewerActivity through Google Docs Viewer. The JSON is parsed only
     * to reject malformed arguments with a toast.
     */
    public void docActViewer(String url, String agmt){
        try{
            JSONObject json = new JSONObject(agmt);
        } catch (Exception e){
            Toast.makeText(callerObject, "입력값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        String appUrl = "https://docs.google.com/gview?embedded=true&url="+Uri.encode(url);
        Log.e("TEST",appUrl);
        Intent docViewIntent = new Intent(webView.getContext(), DocViewerActivity.class);
        docViewIntent.putExtra("url",appUrl);
        webView.getContext().startActivity(docViewIntent);
    }

    /**
     * Shows a document with an external viewer app. A local-scheme name is viewed directly;
     * anything else is first downloaded in the background, and errors go to the page's
     * CBExWNViewer function.
     */
    public void docLocalViewer(final String url_name, String agmt){

        try{
            JSONObject json = new JSONObject(agmt);
        } catch (Exception e){
            Toast.makeText(callerObject, "입력값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        PLog.i("docLocalViewer","url_name => " + url_name);

        if(CommonLibUtil.isLocalSchema(url_name)) {
            ExDocumentViewer(url_name);
        } else {
            String msg = "Viewer 준비중...";
            // Indeterminate, cancelable dialog; it stays up until progressDialogClear is called
            // from the download thread.
            progressDialog = ProgressDialog.show(callerObject, null, msg, true,
                    true);

            final Thread downThread = new Thread() {
                @Override
                public void run() {
                    URL url;
                    try {
                        url = new URL(url_name);
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                        // Page callbacks are posted to the UI thread because WebView calls must
                        // run there, not on this download thread.
                        callerObject.runOnUiThread(() -> webView.loadUrl("javascript:CBExWNViewer('다운로드 URL이 옳바르지 않습니다.');"));
                        progressDialogClear();
                        return;
                    }

                    String localPath;

					String tempFileName;
                    try {
						// Chooses the fixed local file name by the first extension substring found
						// in the URL, lowercased. A URL matching none of these is rejected before
						// any connection is made.
						if(url_name.toLowerCase().contains(".pdf")) {
							tempFileName = "viewFile.pdf";
						} else if(url_name.toLowerCase().contains(".hwp")) {
							tempFileName = "viewFile.hwp";
						} else if(url_name.toLowerCase().contains(".txt")) {
							tempFileName = "viewFile.txt";
						} else if(url_name.toLowerCase().contains(".doc")) {
							tempFileName = "viewFile.doc";
						} else if(url_name.toLowerCase().contains(".docx")) {
							tempFileName = "viewFile.docx";
						} else if(url_name.toLowerCase().contains(".xls")) {
							tempFileName = "viewFile.xls";
						} else if(url_name.toLowerCase().contains(".xlsx")) {
							tempFileName = "viewFile.xlsx";
						} else if(url_name.toLowerCase().contains(".ppt")) {
							tempFileName = "viewFile.ppt";
						} else if(url_name.toLowerCase().contains(".pptx")) {
							tempFileName = "viewFile.pptx";
						} else if(url_name.toLowerCase().contains(".jpg")) {
							tempFileName = "viewFile.jpg";
						} else if(url_name.toLowerCase().contains(".jpeg")) {
							tempFileName = "viewFile.jpeg";
						} else if(url_name.toLowerCase().contains(".gif")) {
							tempFileName = "viewFile.gif";
						} else if(url_name.toLowerCase().contains(".png")) {
							tempFileName = "viewFile.png";
						} else if(url_name.toLowerCase().contains(".tif")) {
							tempFileName = "viewFile.tif";
						} else if(url_name.toLowerCase().contains(".tiff")) {
							tempFileName = "viewFile.tiff";
						} else if(url_name.toLowerCase().contains(".htm")) {
							tempFileName = "viewFile.htm";
						} else if(url_name.toLowerCase().contains(".html")) {
							tempFileName = "viewFile.html";
						} else {
                            callerObject.runOnUiThread(() -> webView.loadUrl("javascript:CBExWNViewer('지원하지 않는 파일형식입니다.');"));
                            progressDialogClear();
                            return;
						}

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setDoInput(true);
                        // Only the connect step is limited to 60 seconds; no read timeout is set.
                        conn.setConnectTimeout(60000);// 60초
                        conn.connect();

                        InputStream in = conn.getInputStream();

                        String sdPath = Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator + tempFileName;
                        // The download goes to "<external storage>/Android/<package
                        // name>/viewFile/viewFile.<ext>", so each download of the same type
                        // replaces the previous one.
                        String sdRoot = Environment.getExternalStorageDirectory().getCanonicalPath() + "/Android/" + callerObject.getPackageName() + "/";
                        String destPath = sdRoot + "viewFile";

                        createDir(destPath);

                        localPath = destPath + File.separator + tempFileName;

                        File f = new File(localPath);
                        // Any earlier copy is deleted so createNewFile succeeds and the new
                        // content is not appended to old bytes.
                        if (f.exists()) {
                            f.delete();

                            Logger.i(f.getParentFile().getName() + "  deleted");
                        }
                        if (f.createNewFile()) {
                            byte[] buf = new byte[BUFF_SIZE];
                            FileOutputStream fos = new FileOutputStream(localPath);
                            BufferedOutputStream bos = new BufferedOutputStream(fos);
                            BufferedInputStream bis = new BufferedInputStream(in);
                            int read;
                            while ((read = bis.read(buf)) != -1) {
                                bos.write(buf, 0, read);
                            }
                            bos.close();
                        }

                        f.length();

                    } catch (IOException e) {
                        PLog.e("ExtendWNInterface.java", e.toString());
                        callerObject.runOnUiThread(() -> webView.loadUrl("javascript:CBExWNViewer('파일 다운로드중 Error가  발생 하였습니다.\\n다시 시도하여 주십시요.');"));
                        progressDialogClear();
                        return;
                    }

                    progressDialogClear();
                    // Called on the download thread after the dialog is cleared, with the path of
                    // the file just written.
                    ExDocumentViewer(localPath);
                }
            };
            downThread.start();
        }
    }

    /**
     * 프로그레스 창 클리어 처리
     */
	public void progressDialogClear(){
		// The null check and reset make repeated calls harmless, so each error path can call this
		// without tracking whether the dialog is still shown.
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	/**
	 * Creates the directory one level at a time, following the "/"-separated segments. For "/a/b"
	 * it checks "/", then "/a", then "/a/b", and calls mkdir on each that does not exist. Failures
	 * are not reported.
	 */
	public void createDir( String pathName ) {
		String buildPath = "";

		String []path = pathName.split("/");

		for( int i=0; i<path.length; i++) {
			buildPath += File.separator + path[i];

			File f = new File(buildPath);
			if( !f.exists() )f.mkdir();
		}
	}

    /*다운후 파일 체크 함수*/
    public void ExDocumentViewer(String filePath){
        // Launches an external viewer for an existing file, choosing the MIME type by the first
        // extension substring found in the path.
        PLog.i("ExDocumentViewer","filePath => " + filePath);

        File file = new File(filePath);

        if(file.exists()) {
            Uri path = FileUtil.getUri(callerObject, filePath);
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);

            // Unlike wn2PluginViewerDocOpen, a PDF here goes to whatever external app handles
            // application/pdf.
            if(filePath.contains(".pdf")){
                viewIntent.setDataAndType( path , "application/pdf");
            } else if(filePath.contains(".hwp")){
                viewIntent.setDataAndType( path , "application/hwp");
            } else if(filePath.contains(".png") || filePath.contains(".jpeg") || filePath.contains(".jpg") || filePath.contains(".gif") || filePath.contains(".tif")){
                viewIntent.setDataAndType( path , "image/jpeg");
            } else if(filePath.contains(".doc") || filePath.contains(".docx")){
                viewIntent.setDataAndType( path , "application/msword");
            } else if(filePath.contains(".xls") || filePath.contains(".xlsx")){
                viewIntent.setDataAndType( path , "application/vnd.ms-excel");
            } else if(filePath.contains(".ppt") || filePath.contains(".pptx")){
                viewIntent.setDataAndType( path , "application/vnd.ms-powerpoint");
            } else if(filePath.contains(".htm") || filePath.contains(".html")){
                viewIntent.setDataAndType( path , "text/html");
            } else if(filePath.contains(".txt")){
                // The ".htm" check comes first, so only paths without ".htm" reach the text/plain
                // branch.
                viewIntent.setDataAndType( path , "text/plain");
            } else {
                webView.loadUrl("javascript:CBExWNViewer('지원하지 않는 파일형식입니다.');");
                return;
            }

            try {
                // No read-permission flag is added to this intent. A missing handler app is
                // reported to the page through the UI thread.
                callerObject.startActivity(viewIntent);
            } catch (final ActivityNotFoundException e) {
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:CBExWNViewer('해당파일을 실행할 수 있는 어플리케이션이 없습니다.\\n파일을 열 수 없습니다.');");
                    }
                });
            }
        } else {
            // A missing file, for example a download that wrote nothing, is reported to the page
            // as "File 없음".
            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:CBExWNViewer('File 없음');");
                }
            });
        }
    }
}
