package kr.neolab.sdk.pen;

import kr.neolab.sdk.pen.bluetooth.BLENotSupportedException;
import kr.neolab.sdk.pen.bluetooth.BTLEAdt;
import kr.neolab.sdk.pen.penmsg.IPenDotListener;
import kr.neolab.sdk.pen.penmsg.IPenMsgListener;
import kr.neolab.sdk.pen.penmsg.PenMsg;
import kr.neolab.sdk.util.NLog;
import kr.neolab.sdk.util.UuidUtil;

/**
 * STAND-IN for the pen SDK's controller (the SDK is not served; no pen is attached here). A plain
 * device: connecting reports "connected" (2) and then "authorized" (5) to the listener,
 * disconnecting a connected pen reports "disconnected" (4). The plain SPP connect needs LE mode
 * off. Dots of the pen go to the dot listener.
 */
public class PenCtrl implements IPenCtrl {
    private static PenCtrl instance;

    private IPenMsgListener listener;
    private IPenDotListener dotListener;
    private boolean leMode;
    private String connectedAddress;

    public static synchronized PenCtrl getInstance() {
        if (instance == null) {
            instance = new PenCtrl();
        }
        return instance;
    }

    @Override
    public void setListener(IPenMsgListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDotListener(IPenDotListener listener) {
        this.dotListener = listener;
    }

    @Override
    public void connect(String sppAddress) throws BLENotSupportedException {
        if (leMode) {
            throw new BLENotSupportedException("SPP connect while in LE mode");
        }
        connected(sppAddress);
    }

    @Override
    public void connect(String sppAddress, String leAddress) {
        connected(sppAddress);
    }

    @Override
    public void connect(String sppAddress, String leAddress, BTLEAdt.UUID_VER uuidVer, short appType, String reqProtocolVer) {
        NLog.d("connect " + sppAddress + " " + uuidVer + " app " + appType + " protocol " + reqProtocolVer);
        connected(sppAddress);
    }

    /**
     * Reports a connection and then authorization at once, inside the connect call, for any
     * address and with no pen present; the SDK's controller reports these only after a real pen
     * answers over Bluetooth.
     */
    private void connected(String address) {
        connectedAddress = address;
        report(PenMsg.PEN_CONNECTION_SUCCESS);
        report(PenMsg.PEN_AUTHORIZED);
    }

    @Override
    public boolean setLeMode(boolean isLeMode) {
        leMode = isLeMode;
        return true;
    }

    @Override
    public boolean isAvailableDevice(byte[] scanRecord) {
        return UuidUtil.changeAddressFromLeToSpp(scanRecord) != null;
    }

    @Override
    public void disconnect() {
        if (connectedAddress != null) {
            report(PenMsg.PEN_DISCONNECTED);
            connectedAddress = null;
        }
    }

    @Override
    public void reqAddUsingNoteAll() {
        NLog.d("pen " + connectedAddress + ": using all notes");
    }

    private void report(int type) {
        if (listener != null) {
            listener.onReceiveMessage(connectedAddress, new PenMsg(type));
        }
    }
}
