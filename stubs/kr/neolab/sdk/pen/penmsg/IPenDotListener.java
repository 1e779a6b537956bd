package kr.neolab.sdk.pen.penmsg;

import kr.neolab.sdk.ink.structure.Dot;

/**
 * STAND-IN for the pen SDK's dot listener (the SDK is not served).
 */
public interface IPenDotListener {
    void onReceiveDot(String macAddress, Dot dot);
}
