/*
 * Saves a bitmap as a new file on a worker thread: the caller constructs it and calls start, run
 * encodes the image, and the outcome reaches the callback on the main looper of the given context.
 */
package m.client.library.plugin.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a bitmap into a folder, as JPG when the format says so and PNG otherwise, off the main
 * thread, and tells the callback on the main thread.
 */
public class ImageSaveManager extends Thread {

    public interface ImageSaveCallBack {
        void onSuccess(String filePath);

        void onFail(String filePath, Exception e);
    }

    private final String dir;
    private final Bitmap bitmap;
    private final String format;
    private final ImageSaveCallBack callBack;
    private final Handler mainHandler;

    public ImageSaveManager(Context context, String dir, Bitmap bitmap, String format, ImageSaveCallBack callBack) {
        this.dir = dir;
        this.bitmap = bitmap;
        this.format = format;
        this.callBack = callBack;
        this.mainHandler = new Handler(context.getMainLooper());
    }

    @Override
    public void run() {
        boolean jpg = "JPG".equalsIgnoreCase(format) || "JPEG".equalsIgnoreCase(format);
        // The name is the current time in milliseconds, as IMG_<millis>.png; a missing folder
        // makes FileOutputStream throw, which ends in onFail.
        final File file = new File(dir, "IMG_" + System.currentTimeMillis() + (jpg ? ".jpg" : ".png"));
        Exception failure = null;
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 matters for JPEG only, since PNG is lossless; a false return from
            // compress is turned into a failure too.
            if (!bitmap.compress(jpg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out)) {
                failure = new IOException("the bitmap could not be encoded");
            }
        } catch (Exception e) {
            failure = e;
        }
        final Exception error = failure;
        mainHandler.post(() -> {
            if (error == null) {
                callBack.onSuccess(file.getAbsolutePath());
            } else {
                callBack.onFail(file.getAbsolutePath(), error);
            }
        });
    }
}
