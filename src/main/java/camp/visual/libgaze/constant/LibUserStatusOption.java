/*
 * Library-side copy of the user-state choices: three flags, false until their use method sets
 * them, with no way to clear one.
 */
package camp.visual.libgaze.constant;

/**
 * The user states the gaze library is asked to report.
 */
public class LibUserStatusOption {
    /**
     * Gives each state kind a numeric code from 0 to 2, read through getValue.
     */
    public enum StatusType {
        STATUS_ATTENTION(0), STATUS_BLINK(1), STATUS_DROWSINESS(2);

        private final int value;

        StatusType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private boolean attention;
    private boolean blink;
    private boolean drowsiness;

    public void useAttention() {
        attention = true;
    }

    public void useBlink() {
        blink = true;
    }

    public void useDrowsiness() {
        drowsiness = true;
    }

    public boolean isUseAttention() {
        return attention;
    }

    public boolean isUseBlink() {
        return blink;
    }

    public boolean isUseDrowsiness() {
        return drowsiness;
    }
}
