/*
 * Declares the pen controller's calls: message and dot listeners, three connect forms, LE mode,
 * scan-record check, disconnect.
 */
package kr.neolab.sdk.pen;

import kr.neolab.sdk.pen.bluetooth.BLENotSupportedException;
import kr.neolab.sdk.pen.bluetooth.BTLEAdt;
import kr.neolab.sdk.pen.penmsg.IPenDotListener;
import kr.neolab.sdk.pen.penmsg.IPenMsgListener;

/**
 * STAND-IN for the pen SDK's controller interface (the SDK is not served).
 */
public interface IPenCtrl {
    void setListener(IPenMsgListener listener);

    void setDotListener(IPenDotListener listener);

    void connect(String sppAddress) throws BLENotSupportedException;

    void connect(String sppAddress, String leAddress);

    void connect(String sppAddress, String leAddress, BTLEAdt.UUID_VER uuidVer, short appType, String reqProtocolVer);

    boolean setLeMode(boolean isLeMode);

    boolean isAvailableDevice(byte[] scanRecord);

    void disconnect();

    void reqAddUsingNoteAll();
}
