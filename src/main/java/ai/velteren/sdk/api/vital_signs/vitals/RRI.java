/*
 * Immutable sample holding a double timestamp and an int interval; VitalSignRRI carries a list of
 * these as its value.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class RRI {
    private final double timestamp;
    private final int interval;

    public RRI(double timestamp, int interval) {
        this.timestamp = timestamp;
        this.interval = interval;
    }

    public int getInterval() {
        return interval;
    }

    public double getTimestamp() {
        return timestamp;
    }
}
