package kr.neolab.sdk.pen.bluetooth;

/**
 * STAND-IN for the pen SDK's exception (the SDK is not served): the connection asked for is not
 * possible in the controller's current Bluetooth mode.
 */
public class BLENotSupportedException extends Exception {
    public BLENotSupportedException(String message) {
        super(message);
    }
}
