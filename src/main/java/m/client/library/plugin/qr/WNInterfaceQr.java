/*
 * Starts a scanning activity at the request of page script in a web view, and reports the outcome
 * to the page by loading a javascript: URL that calls WNCBTakeQRCode. wn2PluginQrScan reads
 * "libType" to pick one of two launch methods. Each builds an Intent carrying the callback name,
 * the raw request and the current page's file path, and starts it with request code
 * ACTY_QR_CODE_SCANNER. onPluginActivityResult matches that code and parses the returned JSON. On
 * RESULT_OK it turns cb_data into a SUCCESS result, otherwise it sends CANCEL, in both cases on
 * the UI thread where the web view is touched.
 */
package m.client.library.plugin.qr;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.util.Iterator;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WNInterfaceQr extends PluginInterface  {
    private final String TAG = "Plugin QRCode";
    /**
     * The launch methods and onPluginActivityResult both read this one field, so the request code
     * always matches. The int addition may wrap on a large hashCode, but it wraps the same way on
     * both sides.
     */
    private final int ACTY_QR_CODE_SCANNER = this.getClass().hashCode() + 0xFF01;

    String version = "version  \t\t[ 2.1.5.18]";
    String date = "release_date \t[ 2023.10.25 ]";
    String name = "name\t\t\t[ Plugin QRCode]";

    /**
     * Default activity class names for the two launch paths; a non-empty "page" value in the
     * request replaces either one.
     */
    final String CAPTURE_ACTIVITY_ZBAR = "com.google.zxing.client.android.CaptureActivity";
    final String CAPTURE_ACTIVITY_ZXING = "com.google.zxing.client.android.QRScannActivity";

    public WNInterfaceQr(AbstractActivity activity, WebView webView) {
        super(activity, webView);
    }

    @Override
    public void onPluginCreate(Activity callerActivity) {
        Logger.w("==================================\n" + name + "\n" + version + "\n" + date);
    }

    @Override
    public void onPluginActivityResult(final int requestCode, final int resultCode,
                                       final String jsonData) {
        PLog.i(TAG, "[onPluginActivityResult]");

        try {
            // If jsonData is not a JSON object, or cb_func or cb_data is missing (getString
            // throws), control jumps to the outer catch. That happens before any reply is sent,
            // for results of any request code.
            JSONObject jsonObjectData = new JSONObject(jsonData);

            Log.e("requestCode::", Integer.toString(requestCode));
            Log.e("ACTY_QR_CODE_SCANNER::", Integer.toString(ACTY_QR_CODE_SCANNER));
            Log.e("resultCode::", Integer.toString(resultCode));
            Log.e("cb_func::", jsonObjectData.getString("cb_func"));
            Log.e("cb_data::", jsonObjectData.getString("cb_data"));
            Log.e("cb_format::", jsonObjectData.optString("cb_format"));


            // Results with other request codes are ignored here without a reply.
            if (requestCode == ACTY_QR_CODE_SCANNER) {
                if (resultCode == Activity.RESULT_OK) {
                    final String cb_func = jsonObjectData.getString("cb_func");
                    final String cb_data = jsonObjectData.getString("cb_data");
                    final String cb_format = jsonObjectData.optString("cb_format");

                    this.callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject resultJSON = new JSONObject();

                                Object jsonTest = null;
                                // A leading "/" is dropped before parsing, so "/{\"a\":1}" reads
                                // as the object {"a":1}. Any value that is not an object, such as
                                // a number or plain text, takes the else branch. Input nextValue
                                // cannot read throws JSONException, and the inner catch then sends
                                // nothing.
                                if( cb_data.substring(0,1).equals("/") ) {
                                    jsonTest = new JSONTokener(cb_data.substring(1)).nextValue();
                                } else {
                                    jsonTest = new JSONTokener(cb_data).nextValue();
                                }

                                if (jsonTest instanceof JSONObject)
                                {
                                    JSONObject resultObject = new JSONObject(); //cb_data to Object(json)
                                    JSONObject cb_Detail = (JSONObject) jsonTest;
                                    Iterator<String> iterator = cb_Detail.keys();

                                    // Copies the top-level keys of the scanned object into a fresh
                                    // object; nested values are put as they are.
                                    while(iterator.hasNext()) {
                                        String key = iterator.next();        //키
                                        Object value = cb_Detail.get(key);
                                        resultObject.put(key, value);
                                    }

                                    // Re-parsing the %-replaced text makes "text" a nested JSON
                                    // object rather than a string; for example {"u":"50%"} is sent
                                    // as {"u":"50%25"}.
                                    resultJSON.put("status", "SUCCESS");
                                    // The web view decodes %XX in the script URL, so each % is sent as %25.
                                    resultJSON.put("text", new JSONObject(resultObject.toString().replace("%", "%25")));
                                    resultJSON.put("format", cb_format);

                                }  else {

                                    resultJSON.put("status", "SUCCESS");
                                    resultJSON.put("format", cb_format);

                                    // Text containing ' or / goes through Utils.toJS and then
                                    // escape, which turns "/" into "%2f". Other text only has each
                                    // % doubled to %25, like the object branch.
                                    if (cb_data.contains("'") || cb_data.contains("/")) {
                                        String _cb_data = escape(Utils.toJS(cb_data));
                                        Logger.i(_cb_data);
                                        resultJSON.put("text", _cb_data);
                                    } else {
                                        resultJSON.put("text", cb_data.replace("%", "%25"));
                                    }
                                }

                                StringBuffer sb = new StringBuffer();
                                // cb_func is inserted without quotes, so it is read as a script
                                // expression, and the result goes in as a single-quoted string
                                // literal. This gives, for example,
                                // javascript:WNCBTakeQRCode(onScan,'{"status":"SUCCESS",...}').
                                sb.append("javascript:WNCBTakeQRCode(" + cb_func);
                                sb.append(",'");
                                // Each ' in the JSON becomes \' so the single-quoted literal
                                // cannot end early.
                                sb.append(resultJSON.toString().replace("'", "\\'"));
                                sb.append("');");

                                Logger.i(sb.toString());

                                webView.loadUrl(sb.toString());

                            } catch (JSONException e) {
                                PLog.printTrace(e);
                            }
                        }
                    });
                } else {
                    String cb_func = "";
                    try {
                        cb_func = jsonObjectData.getString("cb_func");
                    } catch (Exception e) {
                        PLog.i(TAG, "Exception: " + e.getMessage());
                    }
                    // A non-empty "event" in the result data replaces the empty text with
                    // "top_before".
                    final String event = jsonObjectData.optString("event");
                    final String finalCb_func = cb_func;

                    this.callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject resultJSON = new JSONObject();
                                resultJSON.put("status", "CANCEL");
                                resultJSON.put("text", "");

                                if (!TextUtils.isEmpty(event)) {
                                    resultJSON.put("text", "top_before");
                                }

                                StringBuffer sb = new StringBuffer();
                                sb.append("javascript:WNCBTakeQRCode(" + finalCb_func);
                                sb.append(",'");
                                // No quote escaping is done here because the only values are the
                                // fixed strings CANCEL, "" and top_before, none of which contains
                                // a '.
                                sb.append(resultJSON.toString());
                                sb.append("');");

                                webView.loadUrl(sb.toString());
                                Logger.i(sb.toString());

                            } catch (JSONException e) {
                                PLog.printTrace(e);
                            }
                        }
                    });
                }
            }
        } catch (JSONException e) {
            PLog.i(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Returns at once with the launch method's JSON, normally status PROCESSING; the scan itself
     * arrives later through onPluginActivityResult. The normalized copy of jsonData is used only
     * to read libType, and the launch methods receive the raw text.
     */
    public String wn2PluginQrScan(String jsonData) {
        Log.d("WEBLOG", "WNInterfaceQr wn2PluginQrScan");

        String library = "";
        try {
            JSONObject jsonObject = new JSONObject(Utils.convertStandardJSONString(jsonData));
            library = jsonObject.optString("libType", "");
            Log.d("WEBLOG", "WNInterfaceQr wn2PluginQrScan libType : " + library);
        } catch (JSONException e ) {
            Log.d("WEBLOG", "WNInterfaceQr wn2PluginQrScan e : " + e.getMessage());
        }

        // An empty libType or a parse failure leads to qrScanZbar, "zxing" in any letter case
        // leads to qrScanZxing, and any other value falls through to qrScanZbar.
        if (TextUtils.isEmpty(library)) {
            return qrScanZbar(jsonData);
        } else if (library.equalsIgnoreCase("zxing")) {
            return qrScanZxing(jsonData);
        }

        return qrScanZbar(jsonData);
    }

    private String qrScanZbar(String jsonData) {
        Log.d("WEBLOG", "WNInterfaceQr wn2PluginQrScan>qrScanZbar");

        JSONObject resultJSON = new JSONObject();
        String cb_func = "";

        String captureActivity = CAPTURE_ACTIVITY_ZBAR;
        try {
            resultJSON.put("status", "PROCESSING"); //초기 상태값
            if (!TextUtils.isEmpty(jsonData)) {
                JSONObject reqJSONObj = new JSONObject(jsonData);
                // "callback" is required: if it is missing, getString throws, "page" is never
                // read, and the default activity is used.
                cb_func = reqJSONObj.getString("callback"); //cb_func 얻기

                String page = reqJSONObj.optString("page");
                if (!TextUtils.isEmpty(page)) {
                    captureActivity = page;
                }
            }
        } catch (Exception e) {
            PLog.i(TAG, "Exception: " + e.getMessage());
            // 오류일 경우
            try {
                // The activity is still launched after a failure, with cb_func possibly empty, but
                // the returned JSON reports FAIL with the exception message.
                resultJSON.put("status", "FAIL");
                resultJSON.put("error", "Error Message: " + e.getMessage());
            } catch (JSONException e1) {
                PLog.i(TAG, "Exception: " + e1.getMessage());
            }
        }

        Intent intent = new Intent(callerObject, ClassManager.getClass(callerObject.getApplicationContext(), captureActivity));
        intent.putExtra("cb_func", cb_func);
        intent.putExtra("jsonData", jsonData);
        // The caller must be a MainActivity; the cast throws otherwise. The current page's file
        // path goes to the scanning activity as "locationPath".
        String mCurrentLocationPath = ((MainActivity) callerObject).getCurrentMPWebView().getFilePath();
        intent.putExtra("locationPath", mCurrentLocationPath);
        // Passes this class's name together with the shared request code, the value
        // onPluginActivityResult checks.
        this.callerObject.startActivityForResultFromPlugin(WNInterfaceQr.class.getName(), intent, ACTY_QR_CODE_SCANNER);

        return resultJSON.toString();
    }

    /**
     * Works like qrScanZbar but first checks that the ZXing classes exist at run time before
     * launching anything.
     */
    private String qrScanZxing(String jsonData) {
        Log.d("WEBLOG", "WNInterfaceQr wn2PluginQrScan>qrScanZxing");

        JSONObject resultJSON = new JSONObject();
        String cb_func = "";

        String captureActivity = CAPTURE_ACTIVITY_ZXING;

        try {
            resultJSON.put("status", "PROCESSING"); //초기 상태값
            if (!TextUtils.isEmpty(jsonData)) {
                JSONObject reqJSONObj = new JSONObject(jsonData);
                cb_func = reqJSONObj.getString("callback"); //cb_func 얻기

                String page = reqJSONObj.optString("page");
                if (!TextUtils.isEmpty(page)) {
                    captureActivity = page;
                }
            }
        } catch (Exception e) {
            PLog.i(TAG, "Exception: " + e.getMessage());
            // 오류일 경우
            try {
                resultJSON.put("status", "FAIL");
                resultJSON.put("error", "Error Message: " + e.getMessage());
            } catch (JSONException e1) {
                PLog.i(TAG, "Exception: " + e1.getMessage());
            }
        }

        // ZXing 라이브러리 포함 여부 확인
        try {
            // If com.google.zxing.Result cannot be loaded, status becomes FAIL, overwriting any
            // earlier status. The method returns without starting an activity, so no callback
            // follows.
            Class.forName("com.google.zxing.Result");
        } catch (ClassNotFoundException e) {
            PLog.i(TAG, "Exception: " + e.getMessage());
            // 오류일 경우
            try {
                resultJSON.put("status", "FAIL");
                resultJSON.put("error", "Error Message: " + e.getMessage());
            } catch (JSONException e1) {
                PLog.i(TAG, "Exception: " + e.getMessage());
            }
            return resultJSON.toString();
        }

        Intent intent = new Intent(callerObject, ClassManager.getClass(callerObject.getApplicationContext(), captureActivity));
        intent.putExtra("cb_func", cb_func);
        intent.putExtra("jsonData", jsonData);
        String mCurrentLocationPath = ((MainActivity) callerObject).getCurrentMPWebView().getFilePath();
        intent.putExtra("locationPath", mCurrentLocationPath);
        this.callerObject.startActivityForResultFromPlugin(WNInterfaceQr.class.getName(), intent, ACTY_QR_CODE_SCANNER);

        return resultJSON.toString();
    }

    /**
     * 문자, 숫자 외의 문자를 %XX 또는 %uXXXX 형식으로 변환한다.
     * @param s 변환할 문자열
     * @return 변환된 문자열
     */
    public static   String escape(String s) {
        StringBuffer sbuf = new StringBuffer();
        int len = s.length();
        // The worst case is six output characters per input character (%uXXXX), so this capacity
        // never needs to grow.
        sbuf.ensureCapacity(len * 6);
        for (int i = 0 ; i < len ; i++) {
            char ch = s.charAt(i);
            // Character tests accept letters and digits from any script, so for example é stays as
            // is.
            if (Character.isDigit(ch) || Character.isLowerCase(ch) || Character.isUpperCase(ch)) {
                sbuf.append(ch);
            } else if (ch < 256) { // 그 외 문자
                sbuf.append("%");
                if(ch < 16) sbuf.append("0");
                sbuf.append(Integer.toString(ch, 16));
            } else {            // unicode
                // Higher code units become %u and four hex digits, padded below 0x1000: an em dash
                // becomes %u2014 and U+0300 becomes %u0300. A surrogate pair is written as two %u
                // groups, one for each half.
                sbuf.append("%u");
                if(ch < 0x1000) sbuf.append("0");
                sbuf.append(Integer.toString(ch, 16));
            }
        }

        return sbuf.toString();
    }
}
