/*
 * Holds three opt-in flags for the states a tracker reports, all false until set. The use methods
 * only turn a flag on, so a choice cannot be undone on the same object. useAll sets all three.
 */
package camp.visual.gazetracker.constant;

/**
 * Which user states (attention, blink, drowsiness) the tracker reports.
 */
public class UserStatusOption {
    private boolean useAttention;
    private boolean useBlink;
    private boolean useDrowsiness;

    public void useAll() {
        useAttention();
        useBlink();
        useDrowsiness();
    }

    public void useAttention() {
        useAttention = true;
    }

    public void useBlink() {
        useBlink = true;
    }

    public void useDrowsiness() {
        useDrowsiness = true;
    }

    public boolean isUseAttention() {
        return useAttention;
    }

    public boolean isUseBlink() {
        return useBlink;
    }

    public boolean isUseDrowsiness() {
        return useDrowsiness;
    }
}
