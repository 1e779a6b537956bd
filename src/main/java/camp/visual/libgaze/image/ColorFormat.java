package camp.visual.libgaze.image;

/**
 * Layouts of a YUV420 camera frame, with the value the gaze library takes.
 */
public enum ColorFormat {
    NV21(0), NV12(1), YUV420_NOT_RECOGNIZED(-1);

    private final int value;

    ColorFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
