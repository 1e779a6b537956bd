package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

/**
 * STAND-IN for the camera barcode scanner (no camera here). The camera frame is the picture
 * FRAME_FILE in the app's files folder; it is decoded with com.google.zxing:core. A code found
 * returns RESULT_OK with cb_func, cb_data (the code's text) and cb_format (its format); no picture
 * or no code returns RESULT_CANCELED with cb_func and an empty cb_data.
 */
public class CaptureActivity extends Activity {
    public static final String FRAME_FILE = "camera_frame.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("cb_func", getIntent().getStringExtra("cb_func"));
        Result code = decode(new File(getFilesDir(), FRAME_FILE));
        if (code != null) {
            result.putExtra("cb_data", code.getText());
            result.putExtra("cb_format", code.getBarcodeFormat().name());
            setResult(RESULT_OK, result);
        } else {
            result.putExtra("cb_data", "");
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }

    private static Result decode(File frame) {
        Bitmap bitmap = BitmapFactory.decodeFile(frame.getPath());
        if (bitmap == null) {
            return null;
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        }
    }
}
