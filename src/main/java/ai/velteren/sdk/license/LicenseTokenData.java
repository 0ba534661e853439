/*
 * Holds the grants of an activated licence as the core reports them: an activation id, two
 * vital-sign masks and the offline-measurement allowance.
 */
package ai.velteren.sdk.license;

/**
 * What an activated licence grants. Vital signs are flag masks; a total of 0 offline
 * measurements means none are granted.
 */
public class LicenseTokenData {

    private final String activationId;
    /**
     * Bit mask of VitalSignType flags: a value of 5 (1 | 4) enables types 1 and 4; a long holds
     * all 22 flags with room to spare.
     */
    private final long enabledVitalSigns;
    /**
     * Same mask format as enabledVitalSigns, for vital signs measured with an external sensor;
     * LicenseResult keeps the two masks apart.
     */
    private final long externalSensorEnabledVitalSigns;
    private final long totalOfflineMeasurements;
    private final long remainingOfflineMeasurements;
    private final long offlineMeasurementEndTimestamp;

    /**
     * All six values are stored unchecked, so a remaining count above the total is kept as given.
     */
    public LicenseTokenData(String activationId, long enabledVitalSigns, long externalSensorEnabledVitalSigns, long totalOfflineMeasurements, long remainingOfflineMeasurements, long offlineMeasurementEndTimestamp) {
        this.activationId = activationId;
        this.enabledVitalSigns = enabledVitalSigns;
        this.externalSensorEnabledVitalSigns = externalSensorEnabledVitalSigns;
        this.totalOfflineMeasurements = totalOfflineMeasurements;
        this.remainingOfflineMeasurements = remainingOfflineMeasurements;
        this.offlineMeasurementEndTimestamp = offlineMeasurementEndTimestamp;
    }

    public String getActivationId() {
        return activationId;
    }

    public long getEnabledVitalSigns() {
        return enabledVitalSigns;
    }

    public long getExternalSensorEnabledVitalSigns() {
        return externalSensorEnabledVitalSigns;
    }

    public long getTotalOfflineMeasurements() {
        return totalOfflineMeasurements;
    }

    public long getRemainingOfflineMeasurements() {
        return remainingOfflineMeasurements;
    }

    public long getOfflineMeasurementEndTimestamp() {
        return offlineMeasurementEndTimestamp;
    }
}
