/*
 * Library-level user-state callback with the same three methods and argument types as
 * UserStatusCallback.
 */
package camp.visual.libgaze.callbacks;

public interface ILibUserStatusCallback {
    void onAttention(long timestampBegin, long timestampEnd, float score);

    void onBlink(long timestamp, boolean isBlinkLeft, boolean isBlinkRight, boolean isBlink, float eyeOpenness);

    void onDrowsiness(long timestamp, boolean isDrowsiness);
}
