/*
 * Java side of a native YUV_420_888 to NV21 converter. The constructor obtains a native converter
 * handle, and release frees it. nativeYUV420ToNV21(Image) concatenates the three plane buffers
 * into one array, passes it with the strides and sizes to native code, and copies the NV21 result
 * out of the front of that array.
 */
package camp.visual.libgaze.image.jni;

import android.media.Image;

import java.nio.ByteBuffer;

public class NativeImageConverter {
    static {
        System.loadLibrary("native-lib");
    }

    private static final String TAG = "NativeImageConverter";

    private native boolean nativeYUV420ToNV21(long nativeAddress, byte[] imageData,
                                           int imWidth, int imHeight,
                                           int strideY, int strideU, int strideV,
                                           int pixelStrideY, int pixelStrideU, int pixelStrideV,
                                           int sizeY, int sizeU, int sizeV);
    private native long nativeInitConverter();
    private native boolean nativeDeinitConverter(long nativeAddress);

    /**
     * Native converter handle; 0 means none is held.
     */
    private long converterAddr = 0;

    private boolean isAvailableConverter() {
        return converterAddr != 0;
    }

    /**
     * A new instance always starts with the handle at 0, so construction always requests a native
     * converter.
     */
    public NativeImageConverter() {
        if (!isAvailableConverter()) {
            converterAddr = nativeInitConverter();
        }
    }

    public byte[] nativeYUV420ToNV21(Image image) {
        ByteBuffer buffY = image.getPlanes()[0].getBuffer();
        ByteBuffer buffU = image.getPlanes()[1].getBuffer();
        ByteBuffer buffV = image.getPlanes()[2].getBuffer();

        int imWidth = image.getWidth();
        int imHeight = image.getHeight();

        int rowStrideY = image.getPlanes()[0].getRowStride();
        int rowStrideU = image.getPlanes()[1].getRowStride();
        int rowStrideV = image.getPlanes()[2].getRowStride();
        int pixelStrideY = image.getPlanes()[0].getPixelStride();
        int pixelStrideU = image.getPlanes()[1].getPixelStride();
        int pixelStrideV = image.getPlanes()[2].getPixelStride();

        // Capacities are used as the copy lengths, so each buffer must still be at position 0; the
        // following get calls advance those positions.
        int sizeY = buffY.capacity();
        int sizeU = buffU.capacity();
        int sizeV = buffV.capacity();

        // Copy plane buffers into one array
        byte[] data = new byte[sizeY + sizeU + sizeV];
        // Layout handed to native code: Y, then U, then V, back to back, at offsets 0, sizeY and
        // sizeY + sizeU.
        buffY.get(data, 0, sizeY);
        buffU.get(data, sizeY, sizeU);
        buffV.get(data, sizeY + sizeU, sizeV);

        // The converted image is read from the start of the same array, so native code writes NV21
        // over the plane data in place.
        boolean result = nativeYUV420ToNV21(converterAddr, data,
                imWidth, imHeight,
                rowStrideY, rowStrideU, rowStrideV,
                pixelStrideY, pixelStrideU, pixelStrideV,
                sizeY, sizeU, sizeV);

        if (result) {
            // Width*height*3/2 is the NV21 size; for 640x480 that is 460800 bytes.
            byte[] resultImage = new byte[imWidth * imHeight * 3 / 2];
            System.arraycopy(data, 0, resultImage, 0, resultImage.length);
            return resultImage;
        }

        // A failed conversion yields null, which the caller stores as the image buffer.
        return null;
    }

    /**
     * Idempotent: after the first call the handle is 0 and later calls do nothing.
     */
    public void release() {
        if (isAvailableConverter()) {
            nativeDeinitConverter(converterAddr);
            converterAddr = 0;
        }
    }
}
