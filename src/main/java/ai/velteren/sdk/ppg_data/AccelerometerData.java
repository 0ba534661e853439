/*
 * Immutable accelerometer sample, delivered in arrays to PPGDataConsumer; the axes are ints as the
 * device reports them, unlike the floats of GyroscopeData and OrientationAxisInfo.
 */
package ai.velteren.sdk.ppg_data;

/**
 * One accelerometer sample: seconds since the measurement's time base and the device's raw axis
 * values.
 */
public class AccelerometerData {
    private final double timestamp;
    private final int x;
    private final int y;
    private final int z;

    public AccelerometerData(double timestamp, int x, int y, int z) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
