package kr.neolab.sdk.pen.penmsg;

/**
 * STAND-IN for the pen SDK's message listener (the SDK is not served).
 */
public interface IPenMsgListener {
    void onReceiveMessage(String macAddress, PenMsg penMsg);
}
