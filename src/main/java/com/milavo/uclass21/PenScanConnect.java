/*
 * Runs a Bluetooth LE scan for pens, records each usable pen it hears in the shared deviceMap, and
 * keeps the web page's pen list current through getPenList calls. onInit must run first: it
 * fetches the PenClientCtrl singleton, the adapter and LE scanner, low-latency settings and an
 * empty filter list, which the other methods rely on. The callback keys each pen by an SPP-style
 * address derived from its advertisement. The page later passes that key to onConnect, and
 * PenClientCtrl.connects looks it up. Most state is static and shared by all instances; isScanning
 * and mBtAdapter belong to each instance.
 */
package com.milavo.uclass21;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.neolab.sdk.pen.bluetooth.BTLEAdt;
import kr.neolab.sdk.util.NLog;
import kr.neolab.sdk.util.UuidUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PenScanConnect {

    private static PenClientCtrl penClientCtrl = null;
    private static ScanSettings mScanSetting;
    private static List<ScanFilter> mScanFilters;
    private BluetoothAdapter mBtAdapter;
    private static BluetoothLeScanner mLeScanner;

    /**
     * Keyed by the SPP address from UuidUtil and cleared when a scan starts, so only pens heard in
     * the current scan remain; PenClientCtrl.connects reads it directly.
     */
    public static HashMap<String, DeviceInfo> deviceMap = new HashMap<String, DeviceInfo>();
    /**
     * Assigned just before startScan registers the callback, so the callback finds it set; it
     * lists keys in the order the pens were first heard.
     */
    private static ArrayList<String> arrList;
    /**
     * Only ever set to true, so every stored pen is marked for LE connection once onScan has run.
     */
    private static boolean is_le_scan = false;

    boolean isScanning = false;

    public void onInit() {
        penClientCtrl = PenClientCtrl.getInstance();

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        try{
            // An exception here is printed and mLeScanner keeps whatever value it already held.
            mLeScanner = mBtAdapter.getBluetoothLeScanner();
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Low-latency mode scans continuously for the fastest discovery. The empty filter list
        // admits every advertiser, leaving the choice of pens to isAvailableDevice in the
        // callback.
        mScanSetting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        mScanFilters = new ArrayList<>();
    }

    // Toggles scanning; a new scan starts with an empty pen list
    public void onScan() {

        is_le_scan = true;
        // This toggles: a call made while scanning stops the scan. Without a scanner (Bluetooth
        // off or absent at onInit) no scan starts.
        isScanning = !isScanning && mLeScanner != null;
        if (isScanning) {
            arrList = new ArrayList<>(); // redefined
            deviceMap.clear();

            // Results go to the shared static callback below.
            mLeScanner.startScan(mScanFilters, mScanSetting, mScanCallback);
        } else {
            onStopScan();
        }
    }

    /**
     * The flag is cleared first; a null scanner or a failing stop is printed and ignored.
     */
    public void onStopScan() {
            isScanning = false;

            try {
                mLeScanner.stopScan(mScanCallback);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * key must be a deviceMap key, that is, an SPP address as sent to the page in getPenList.
     * Scanning and classic discovery are stopped before connects because they slow connection
     * setup.
     */
    public void onConnect(String key) {
        try {
            mLeScanner.stopScan(mScanCallback);
            // The scan is stopped, so the next onScan starts a new one.
            isScanning = false;
            if (mBtAdapter != null) {
                mBtAdapter.cancelDiscovery();
                Log.d("~~~", "onDisconnect");
            }
            penClientCtrl.connects(key);
            Log.d("~~~", String.valueOf(penClientCtrl));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDisconnect() {
        // penClientCtrl is set only by onInit, so onInit must have run before this call.
        penClientCtrl.disconnect();
    }

    /**
     * Static, so stopScan with this callback ends whichever scan any instance started with it.
     */
    private static ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();

            if (device != null) {
                // The map key is the SPP address that UuidUtil derives from the advertisement
                // bytes; device.getAddress() is kept separately as the LE address.
                String key = UuidUtil.changeAddressFromLeToSpp(result.getScanRecord().getBytes());

                // 이미 map에 저장된 펜이면 또 할필요 없다.
                if (deviceMap.containsKey(key))
                    return;

                // LE SCAN에 맞추기.
                penClientCtrl.setLeMode(true);

                //쓸수있는 펜인지 여부.
                if (penClientCtrl.isAvailableDevice(result.getScanRecord().getBytes())) {

                    // A failure before deviceMap.put leaves the pen unstored, so a later
                    // advertisement from it is tried again.
                    try {
                        DeviceInfo pen = new DeviceInfo();
                        pen.sppAddress = key;
                        pen.leAddress = device.getAddress();

                        pen.deviceName = device.getName();
                        pen.isLe = is_le_scan;
                        // VER_2 and colorCode -1 stand unless a service UUID matches; for each
                        // UUID, V5 is checked before V2, and the loop stops at the first match.
                        pen.uuidVer = BTLEAdt.UUID_VER.VER_2.toString(); // Default.

                        pen.colorCode = -1;

                        for (ParcelUuid uuid : result.getScanRecord().getServiceUuids()) {

                            if (uuid.toString().equals(Const.ServiceUuidV5.toString())) {
                                pen.uuidVer = BTLEAdt.UUID_VER.VER_5.toString();
                                pen.colorCode = UuidUtil.getColorCodeFromUUID(result.getScanRecord().getBytes());
                                pen.companyCode = UuidUtil.getCompanyCodeFromUUID(result.getScanRecord().getBytes());
                                pen.productCode = UuidUtil.getProductCodeFromUUID(result.getScanRecord().getBytes());

                                break;

                            } else if (uuid.toString().equals(Const.ServiceUuidV2.toString())) {
                                pen.uuidVer = BTLEAdt.UUID_VER.VER_2.toString();
                                pen.colorCode = UuidUtil.getColorCodeFromUUID(result.getScanRecord().getBytes());
                                pen.companyCode = UuidUtil.getCompanyCodeFromUUID(result.getScanRecord().getBytes());
                                pen.productCode = UuidUtil.getProductCodeFromUUID(result.getScanRecord().getBytes());

                                break;
                            }
                        }

                            // The containsKey check at the top means each key is stored once per
                            // scan.
                            deviceMap.put(pen.sppAddress, pen);

                            // A null key is still put in the map above but is never listed for the
                            // page.
                            if (!arrList.contains(pen.sppAddress) && pen.sppAddress != null) {
                                arrList.add(pen.sppAddress);
                                if (arrList.size() != 0) {
                                    // Relies on PenClientCtrl.myInstance having its WebView and
                                    // caller activity set.
                                    WebView webView = PenClientCtrl.myInstance.getWebView();
                                    PenClientCtrl.myInstance.getCallerObject().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                JSONObject json = new JSONObject();
                                                // The whole list goes out each time as one string,
                                                // not a JSON array, because ArrayList.toString is
                                                // used; after pens A and B the page gets
                                                // {"penList":"[A, B]"}.
                                                json.put("penList", arrList.toString());
                                                StringBuffer buff = new StringBuffer();
                                                buff.append("javascript:getPenList(");
                                                buff.append(json.toString());
                                                buff.append(")");
                                                webView.evaluateJavascript(buff.toString(), null);

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult r : results) {
                // Batch results are only logged; pens are recorded only through onScanResult.
                NLog.d("ScanResult - Results", r.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Failures are only logged and isScanning stays true, so the next onScan call stops
            // the scan instead of starting one.
            NLog.d("Scan Failed", "Error Code : " + errorCode);
        }
    };
}
