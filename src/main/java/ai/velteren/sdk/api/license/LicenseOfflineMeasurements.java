/*
 * Immutable offline allowance: the total measurements granted, how many remain and an end
 * timestamp, all as longs. The constructor stores the three values as given and does not compare
 * the remaining count with the total.
 */
package ai.velteren.sdk.api.license;

public class LicenseOfflineMeasurements {
    private final long totalMeasurements;
    private final long remainingMeasurements;
    private final long measurementEndTimestamp;

    public LicenseOfflineMeasurements(long totalMeasurements, long remainingMeasurements, long measurementEndTimestamp) {
        this.totalMeasurements = totalMeasurements;
        this.remainingMeasurements = remainingMeasurements;
        this.measurementEndTimestamp = measurementEndTimestamp;
    }

    public long getTotalMeasurements() {
        return totalMeasurements;
    }

    public long getRemainingMeasurements() {
        return remainingMeasurements;
    }

    public long getMeasurementEndTimestamp() {
        return measurementEndTimestamp;
    }
}
