/*
 * Immutable gyroscope sample, delivered in arrays to PPGDataConsumer; its timestamp counts from
 * the time base that the producer's setTimestampEnabled restarts.
 */
package ai.velteren.sdk.ppg_data;

/**
 * One gyroscope sample: seconds since the measurement's time base and the device's axis values.
 */
public class GyroscopeData {
    private final double timestamp;
    private final float x;
    private final float y;
    private final float z;

    public GyroscopeData(double timestamp, float x, float y, float z) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }
}
