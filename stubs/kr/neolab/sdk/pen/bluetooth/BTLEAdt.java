package kr.neolab.sdk.pen.bluetooth;

/**
 * STAND-IN for the pen SDK's BLE adapter (the SDK is not served): the protocol versions of its
 * service UUIDs.
 */
public class BTLEAdt {
    public enum UUID_VER {
        VER_2, VER_5
    }
}
