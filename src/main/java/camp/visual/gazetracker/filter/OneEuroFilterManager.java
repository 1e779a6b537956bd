package camp.visual.gazetracker.filter;

/**
 * The One Euro filter (Casiez, Roussel and Vogel, 2012) over a fixed number of values: a low-pass
 * filter whose cutoff rises with the speed of the signal, so slow movements are smoothed and fast
 * ones follow with little lag.
 */
public class OneEuroFilterManager {
    private final float freq;
    private final float minCutoff;
    private final float beta;
    private final float dCutoff;

    private final float[] filtered;
    private final float[] derivative;
    private long lastTimestamp = -1;

    /**
     * @param count     how many values each sample has
     * @param freq      the expected sampling rate (Hz), used when timestamps do not advance
     * @param minCutoff the cutoff (Hz) at rest
     * @param beta      how fast the cutoff rises with speed
     * @param dCutoff   the cutoff (Hz) of the speed estimate
     */
    public OneEuroFilterManager(int count, float freq, float minCutoff, float beta, float dCutoff) {
        this.freq = freq;
        this.minCutoff = minCutoff;
        this.beta = beta;
        this.dCutoff = dCutoff;
        this.filtered = new float[count];
        this.derivative = new float[count];
    }

    /**
     * Filters one sample taken at timestamp (ms). Returns false, keeping the filter as it was,
     * when the sample has the wrong count or a value that is not a number.
     */
    public boolean filterValues(long timestamp, float... values) {
        if (values.length != filtered.length) {
            return false;
        }
        for (float value : values) {
            if (Float.isNaN(value) || Float.isInfinite(value)) {
                return false;
            }
        }
        if (lastTimestamp < 0) {
            System.arraycopy(values, 0, filtered, 0, values.length);
            lastTimestamp = timestamp;
            return true;
        }
        float dt = timestamp > lastTimestamp ? (timestamp - lastTimestamp) / 1000f : 1f / freq;
        lastTimestamp = timestamp;
        for (int i = 0; i < values.length; i++) {
            float speed = (values[i] - filtered[i]) / dt;
            derivative[i] += alpha(dCutoff, dt) * (speed - derivative[i]);
            float cutoff = minCutoff + beta * Math.abs(derivative[i]);
            filtered[i] += alpha(cutoff, dt) * (values[i] - filtered[i]);
        }
        return true;
    }

    /** The values of the last sample filtered. */
    public float[] getFilteredValues() {
        return filtered.clone();
    }

    private static float alpha(float cutoff, float dt) {
        float tau = (float) (1.0 / (2 * Math.PI * cutoff));
        return 1f / (1f + tau / dt);
    }
}
