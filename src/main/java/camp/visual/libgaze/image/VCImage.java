/*
 * Packs a camera YUV_420_888 frame into one byte array in NV21 or NV12 layout and keeps it with
 * its width, height and color format. YUV420ToImage first probes whether the U and V planes share
 * one interleaved memory block with no row padding. If they do, the planes are copied directly in
 * the order the probe found. Otherwise a converter shared by all instances repacks the planes into
 * NV21 in native code. The getters then expose the array, the dimensions and the format's integer
 * value.
 */
package camp.visual.libgaze.image;

import android.media.Image;

import camp.visual.libgaze.GazeLog;
import camp.visual.libgaze.image.jni.NativeImageConverter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

public class VCImage {
    private static final String TAG = "Gaze";

    /**
     * Y bytes first, then chroma in the order named by colorFormat; null when the native
     * conversion reports failure.
     */
    private byte[] buffer;
    private ColorFormat colorFormat;

    private int format_width;
    private int format_height;

    // Camera buffer -> VCImage
    private static NativeImageConverter imageConverter = new NativeImageConverter();

    /**
     * Stores the array reference as given, without copying.
     */
    VCImage(byte[] buffer, ColorFormat format, int width, int height) {
        this.buffer = buffer;
        this.colorFormat = format;
        this.format_width = width;
        this.format_height = height;
    }

    /**
     * Chooses the cheap direct copy when the probe recognises the layout, and otherwise uses the
     * native NV21 repack; the width and height are always the Image's own.
     */
    public static VCImage YUV420ToImage(Image image) {
        ColorFormat colorFormat;
        byte[] imageData;

        int imWidth = image.getWidth();
        int imHeight = image.getHeight();

        ColorFormat bufferArrangement = checkBufferFormat(image);

        if (bufferArrangement != ColorFormat.YUV420_NOT_RECOGNIZED) {
            colorFormat = bufferArrangement;
            imageData = simpleCopyBuffer(image, colorFormat);
        }
        else {
            GazeLog.debug(TAG, "nv21 yuv arrange");
            colorFormat = ColorFormat.NV21;
            imageData = imageConverter.nativeYUV420ToNV21(image);
        }

        return new VCImage(imageData, colorFormat, imWidth, imHeight);
    }

    /**
     * The probe needs V's pixel stride to be 2 and its row stride to equal the width, because the
     * direct copy cannot skip chroma padding. It detects shared memory by writing to one buffer
     * and reading the change back through the other. Each byte it flips is restored, so the frame
     * is left as it was.
     */
    private static ColorFormat checkBufferFormat(Image image) {
        int imWidth = image.getWidth();

        ByteBuffer buffU = image.getPlanes()[1].getBuffer();
        ByteBuffer buffV = image.getPlanes()[2].getBuffer();

        int rowStrideV = image.getPlanes()[2].getRowStride();
        int pixelStrideV = image.getPlanes()[2].getPixelStride();

        ColorFormat result = ColorFormat.YUV420_NOT_RECOGNIZED;

        // Check NV21 / NV12 format: U and V planes share one interleaved buffer
        if (pixelStrideV == 2 && rowStrideV == imWidth) {
            try {
                // With NV21 interleaving, V's byte 1 and U's byte 0 are the same address. Flipping
                // all bits of V[1] and seeing U[0] follow proves that, so a mere equal value is
                // not mistaken for aliasing.
                if (buffU.get(0) == buffV.get(1)) {
                    byte backup = buffV.get(1);
                    buffV.put(1, (byte) ~backup);
                    if (buffU.get(0) == (byte) ~backup) {
                        result = ColorFormat.NV21;
                    }
                    buffV.put(1, backup);
                }
                else if (buffV.get(0) == buffU.get(1)) {
                    byte backup = buffU.get(1);
                    buffU.put(1, (byte) ~backup);
                    if (buffV.get(0) == (byte) ~backup) {
                        result = ColorFormat.NV12;
                    }
                    buffU.put(1, backup);
                }
            }
            catch (ReadOnlyBufferException e) {
                // A buffer that refuses the test write cannot be probed, so the caller falls back
                // to the native NV21 path.
                return ColorFormat.YUV420_NOT_RECOGNIZED;
            }
        }

        return result;
    }

    // Direct array copy
    private static byte[] simpleCopyBuffer(Image image, ColorFormat colorFormat) {
        if (colorFormat == ColorFormat.YUV420_NOT_RECOGNIZED) {
            return null;
        }

        // Returns null only for the unrecognised format, which YUV420ToImage never passes here.
        int imWidth = image.getWidth();
        int imHeight = image.getHeight();
        int imSize = imWidth * imHeight;

        // A full Y plane plus two quarter-size chroma planes; for 640x480 this is 307200 + 2*76800
        // = 460800 bytes.
        byte[] data = new byte[imSize + (imSize / 4) * 2];

        ByteBuffer buffY = image.getPlanes()[0].getBuffer();
        ByteBuffer buffU = image.getPlanes()[1].getBuffer();
        ByteBuffer buffV = image.getPlanes()[2].getBuffer();

        int rowStrideY = image.getPlanes()[0].getRowStride();

        // Without padding, the whole Y plane is one bulk read.
        if (rowStrideY == imWidth) {
            buffY.get(data, 0, imSize);
        }
        else {
            // Do not copy padding region
            int startPos = -rowStrideY;
            // startPos begins one stride below zero, so the first row reads from position 0. With
            // a row stride of 704 and a width of 640, rows start at 0, 704, 1408 and so on, and
            // the 64 padding bytes per row are skipped.
            for (int i = 0; i < imSize; i += imWidth) {
                startPos += rowStrideY;
                ((Buffer) buffY).position(startPos);
                buffY.get(data, i, imWidth);
            }
        }

        // Copy interleaved chroma
        GazeLog.debug(TAG, "nv21 yuv copy");

        ((Buffer) buffU).position(0);
        ((Buffer) buffV).position(0);

        // NV21
        if (colorFormat == ColorFormat.NV21) {
            // In NV21, V's buffer starts one byte before U's inside the shared block. V's first
            // byte followed by everything U holds therefore gives the whole VUVU sequence.
            buffV.get(data, imSize, 1);
            buffU.get(data, imSize + 1, buffU.remaining());
        }
        // NV12
        else {
            // NV12 is the mirror: U's first byte, then all of V's buffer.
            buffU.get(data, imSize, 1);
            buffV.get(data, imSize + 1, buffV.remaining());
        }

        return data;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Returns the enum's integer code rather than the enum itself.
     */
    public int getColorFormat() {
        return colorFormat.getValue();
    }

    public int getHeight() {
        return format_height;
    }

    public int getWidth() {
        return format_width;
    }
}
