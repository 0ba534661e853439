/*
 * One PPG sample as PPGDataConsumer receives it in batches; immutable apart from its array.
 */
package ai.velteren.sdk.ppg_data;

/**
 * One PPG sample: seconds since the measurement's time base, one value per PPG channel and the
 * ambient light value. The array is kept by reference.
 */
public class PPGData {
    private final double timestamp;
    private final double[] ppg;
    private final double ambient;

    public PPGData(double timestamp, double[] ppg, double ambient) {
        this.timestamp = timestamp;
        this.ppg = ppg;
        this.ambient = ambient;
    }

    public double getAmbient() {
        return ambient;
    }

    /**
     * Returns the stored array itself, so a caller's writes show in every later read of this
     * sample.
     */
    public double[] getPPG() {
        return ppg;
    }

    public double getTimestamp() {
        return timestamp;
    }
}
