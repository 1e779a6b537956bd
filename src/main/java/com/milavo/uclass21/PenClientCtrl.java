/*
 * Connects the pen SDK's controller to a WebView page. A lazily created singleton registers itself
 * as the SDK's message and dot listener and connects to pens described in
 * PenScanConnect.deviceMap. It turns connect, disconnect and dot events into javascript calls
 * (receivePenConnect, receivePenDisconnect, receivePenDot), which run on the caller activity's UI
 * thread. setWebviewNCallerObject must be called before any pen connect, disconnect or dot event,
 * since those paths dereference callerObject and webView.
 */
package com.milavo.uclass21;

import android.webkit.WebView;

import kr.neolab.sdk.ink.structure.Dot;
import kr.neolab.sdk.pen.IPenCtrl;
import kr.neolab.sdk.pen.PenCtrl;
import kr.neolab.sdk.pen.bluetooth.BLENotSupportedException;
import kr.neolab.sdk.pen.bluetooth.BTLEAdt;
import kr.neolab.sdk.pen.penmsg.IPenDotListener;
import kr.neolab.sdk.pen.penmsg.IPenMsgListener;
import kr.neolab.sdk.pen.penmsg.PenMsg;
import kr.neolab.sdk.util.NLog;

import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PenClientCtrl implements IPenMsgListener, IPenDotListener {

    /**
     * Public so that PenScanConnect can reach the WebView and activity through it; it stays null
     * until getInstance is first called.
     */
    public static PenClientCtrl myInstance = null;
    /**
     * Static and set by the private constructor, so it holds the SDK controller from the first
     * getInstance call onward.
     */
    private static IPenCtrl iPenCtrl;
    private WebView webView;
    private AbstractActivity callerObject;

    /**
     * Synchronized so that two threads calling it first at the same moment still create one
     * instance and register the SDK listeners once.
     */
    public static synchronized PenClientCtrl getInstance() {
        if (myInstance == null)
            myInstance = new PenClientCtrl();
        return myInstance;
    }

    private PenClientCtrl() {
        iPenCtrl = PenCtrl.getInstance();
        // Registers this object for both callback kinds; onReceiveMessage and onReceiveDot below
        // are where those events arrive.
        iPenCtrl.setListener(this);
        iPenCtrl.setDotListener(this);

    }
    /**
     * macAddress is the SPP-style key that the scan callback used for deviceMap. Unknown keys and
     * entries without an SPP address return silently. Every exception is printed and swallowed,
     * including an unrecognised uuidVer string rejected by valueOf, so a caller sees a failed
     * attempt only as the absence of a PEN_CONNECTION_SUCCESS message.
     */
    public void connects(String macAddress) throws BLENotSupportedException {

        try {
            if (!PenScanConnect.deviceMap.containsKey(macAddress))
                return;
            String deviceName = PenScanConnect.deviceMap.get(macAddress).deviceName;
            BTLEAdt.UUID_VER uuid_ver = BTLEAdt.UUID_VER.valueOf(PenScanConnect.deviceMap.get(macAddress).uuidVer);
            String sppAddress = PenScanConnect.deviceMap.get(macAddress).sppAddress;

            if (sppAddress == null)
                return;

            String leAddress;

            boolean isBle = PenScanConnect.deviceMap.get(macAddress).isLe;

            leAddress = PenScanConnect.deviceMap.get(macAddress).leAddress;


            // A true result from the SDK leads to an LE connect that follows the stored UUID
            // version, and false falls back to the SPP-only connect. Passing false to the
            // three-argument overload selects VER_5. The VER_2 case uses the two-address overload,
            // leaving the version to that SDK call.
            if (this.setLeMode(isBle)) {
                if (uuid_ver == BTLEAdt.UUID_VER.VER_5)
                    this.connect(sppAddress, leAddress, false);
                else // uuid_ver.VER_2
                    this.connect(sppAddress, leAddress);

            }
            else {
                try {
                    this.connect(sppAddress);
                } catch (BLENotSupportedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception, BLENotSupportedException included, is printed here rather than reaching the
     * caller.
     */
    public void connect(String key) throws BLENotSupportedException {
        try {
            iPenCtrl.connect(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connect a pen by its addresses.
     *
     * @param sppAddress SPP address of the device
     * @param leAddress  LE address of the device
     */
    public void connect(String sppAddress, String leAddress) {
        iPenCtrl.connect(sppAddress, leAddress);
    }

    /**
     * Connect a pen with a designated UUID version.
     *
     * @param sppAddress SPP address of the device
     * @param leAddress  LE address of the device
     * @param isUUIDVer2 true for UUID version 2, false for version 5
     */
    public void connect(String sppAddress, String leAddress, boolean isUUIDVer2) {
        BTLEAdt.UUID_VER version;
        if (isUUIDVer2) {
            version = BTLEAdt.UUID_VER.VER_2;
        } else {
            version = BTLEAdt.UUID_VER.VER_5;
        }
        // App type and protocol version come from Const and are sent with every connect made
        // through this overload.
        iPenCtrl.connect(sppAddress, leAddress, version, Const.APP_TYPE_FOR_PEN, Const.REQ_PROTOCOL_VER);
    }

    /**
     * Switch the pen controller between LE and SPP mode.
     */
    public boolean setLeMode(boolean isBle) {
        return iPenCtrl.setLeMode(isBle);
    }

    /**
     * Checks the raw advertisement bytes; PenScanConnect calls it for each new scan result after
     * switching to LE mode.
     */
    public boolean isAvailableDevice(byte[] scanRecord) {

        return iPenCtrl.isAvailableDevice(scanRecord);

    }

    /**
     * Tells the page right away, without waiting for the SDK. The PEN_DISCONNECTED message
     * sends the same receivePenDisconnect call, so the page can receive it twice.
     */
    public void disconnect() {
        iPenCtrl.disconnect();
        // The SDK disconnect call above runs on the calling thread, and the page notification is
        // queued after it.
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("didDisconnect", "didDisconnect");

                    // Make JSON Data
                    StringBuffer buff = new StringBuffer();
                    buff.append("javascript:receivePenDisconnect(");
                    buff.append(json.toString());
                    buff.append(")");
                    // evaluateJavascript must run on the UI thread, which is why every page call
                    // in this class is wrapped in runOnUiThread; the null callback discards the
                    // script's result.
                    webView.evaluateJavascript(buff.toString(), null);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //webview 저장
    public void setWebviewNCallerObject(WebView webView, AbstractActivity callerObject) {
        this.webView = webView;
        this.callerObject = callerObject;
    }

    public WebView getWebView() {
        return webView;
    }

    public AbstractActivity getCallerObject() {
        return callerObject;
    }


    //--------------------------- implement Pen Callback
    @Override
    public void onReceiveDot(final String title, final Dot data) {
        // Each dot is posted as its own Runnable, so the page gets one receivePenDot call per dot,
        // in the order the dots were posted.
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    // JSONObject keeps one value per key, so the second pressure put leaves a
                    // single pressure entry with the same value.
                    json.put("x", data.x);
                    json.put("y", data.y);
                    json.put("type", data.dotType);
                    json.put("noteId", data.noteId);
                    json.put("pageId", data.pageId);
                    json.put("sectionId", data.sectionId);
                    json.put("ownerId", data.ownerId);
                    json.put("pressure", data.pressure);
                    json.put("time", data.timestamp);
                    json.put("tiltX", data.tiltX);
                    json.put("tiltY", data.tiltY);
                    json.put("pressure", data.pressure);

                    StringBuffer buff = new StringBuffer();
                    buff.append("javascript:receivePenDot(");
                    buff.append(json.toString());
                    buff.append(")");

                    webView.evaluateJavascript(buff.toString(), null);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onReceiveMessage(String title, PenMsg data) {

        // Only these three messages are handled; all others are ignored.
        switch (data.penMsgType) {
            // Reports the connection to the page as receivePenConnect with a fixed marker object;
            // no pen details are passed.
            case PenMsg.PEN_CONNECTION_SUCCESS:
                NLog.d("~~~~PEN_CONNECTION_SUCCESS");
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("didConnect", "didConnect");

                            // Make JSON Data
                            StringBuffer buff = new StringBuffer();
                            buff.append("javascript:receivePenConnect(");
                            buff.append(json.toString());
                            buff.append(")");
                            webView.evaluateJavascript(buff.toString(), null);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;

            case PenMsg.PEN_DISCONNECTED:
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("didDisconnect", "didDisconnect");

                            // Make JSON Data
                            StringBuffer buff = new StringBuffer();
                            buff.append("javascript:receivePenDisconnect(");
                            buff.append(json.toString());
                            buff.append(")");
                            webView.evaluateJavascript(buff.toString(), null);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;

            // Runs on the callback thread without posting to the UI, and the page gets no event
            // for this message.
            case PenMsg.PEN_AUTHORIZED:
                //just request
                iPenCtrl.reqAddUsingNoteAll();
                NLog.d("~~~~PEN_AUTHORIZED");

                break;

            default:
                break;

        }
    }//onReceiveMessage

}
