/*
 * Receives the user states: an attention score over a time span, blinks per eye with eye openness,
 * and drowsiness.
 */
package camp.visual.gazetracker.callback;

public interface UserStatusCallback extends GazeTrackerCallback {
    void onAttention(long timestampBegin, long timestampEnd, float attentionScore);

    void onBlink(long timestamp, boolean isBlinkLeft, boolean isBlinkRight, boolean isBlink, float eyeOpenness);

    void onDrowsiness(long timestamp, boolean isDrowsiness);
}
