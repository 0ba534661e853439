/*
 * Holds immutable settings for a PPG-device session: enabled vital signs, whether measurement
 * errors are ignored, minimum and maximum measurement time, the session folder, and whether start
 * must create a measurement folder. Values are stored as given with no checks, so the factory
 * chooses them, for example 0 and Long.MAX_VALUE in developer mode or 20 and 180 otherwise.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.logging.SessionFolder;

public class VitalSignsPPGDeviceSessionConfiguration {
    private final EnabledVitalSigns enabledVitalSigns;
    private final boolean ignoreErrors;
    private final long minimumMeasurementTime;
    private final long maximumMeasurementTime;
    private final SessionFolder sessionFolder;
    /**
     * The developer session's start reads this flag. Factories set it from the logging option in
     * developer mode and to false otherwise.
     */
    private final boolean requireMeasurementFolder;

    public VitalSignsPPGDeviceSessionConfiguration(EnabledVitalSigns enabledVitalSigns, boolean ignoreErrors, long minimumMeasurementTime, long maximumMeasurementTime, SessionFolder sessionFolder, boolean requireMeasurementFolder) {
        this.enabledVitalSigns = enabledVitalSigns;
        this.ignoreErrors = ignoreErrors;
        this.minimumMeasurementTime = minimumMeasurementTime;
        this.maximumMeasurementTime = maximumMeasurementTime;
        this.sessionFolder = sessionFolder;
        this.requireMeasurementFolder = requireMeasurementFolder;
    }


    public EnabledVitalSigns getEnabledVitalSigns() {
        return enabledVitalSigns;
    }

    public long getMaximumMeasurementTime() { return maximumMeasurementTime; }

    public long getMinimumMeasurementTime() { return minimumMeasurementTime; }

    public SessionFolder getSessionFolder() { return sessionFolder; }

    public boolean ignoreMeasurementErrors() { return ignoreErrors; }

    public boolean isRequireMeasurementFolder() { return requireMeasurementFolder; }
}
