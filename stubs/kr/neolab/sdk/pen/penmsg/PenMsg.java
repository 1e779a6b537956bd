package kr.neolab.sdk.pen.penmsg;

/**
 * STAND-IN for the pen SDK's message (the SDK is not served): 2 connected, 4 disconnected,
 * 5 authorized.
 */
public class PenMsg {
    public static final int PEN_CONNECTION_SUCCESS = 2;
    public static final int PEN_DISCONNECTED = 4;
    public static final int PEN_AUTHORIZED = 5;

    public int penMsgType;

    public PenMsg(int penMsgType) {
        this.penMsgType = penMsgType;
    }
}
