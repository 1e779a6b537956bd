package com.google.zxing.client.android;

/**
 * STAND-IN for the second camera scanner screen (no camera here); it scans as CaptureActivity
 * does.
 */
public class QRScannActivity extends CaptureActivity {
}
