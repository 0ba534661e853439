/*
 * Holds immutable settings for a camera session: the same fields as the PPG-device settings, plus
 * device orientation and whether ROI detection stays always on. Fields are stored as given without
 * validation. Orientation may be null for finger sessions, and the factory picks limits of 0 and
 * Long.MAX_VALUE in developer mode or 20 and 180 otherwise.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.api.images.DeviceOrientation;
import ai.velteren.sdk.logging.SessionFolder;

public class VitalSignsSessionConfiguration {
    private final EnabledVitalSigns enabledVitalSigns;
    /**
     * Used when resolving the ROI against the display bitmap. It is null for finger sessions and
     * is the builder's value or PORTRAIT for face sessions.
     */
    private final DeviceOrientation deviceOrientation;
    private final boolean roiDetectionAlwaysOn;
    private final boolean ignoreErrors;
    private final long minimumMeasurementTime;
    private final long maximumMeasurementTime;
    private final SessionFolder sessionFolder;
    /**
     * The developer camera session's start reads this flag to decide whether to create a per-run
     * measurement folder.
     */
    private final boolean requireMeasurementFolder;

    public VitalSignsSessionConfiguration(EnabledVitalSigns enabledVitalSigns, DeviceOrientation deviceOrientation, boolean roiDetectionAlwaysOn, boolean ignoreErrors, long minimumMeasurementTime, long maximumMeasurementTime, SessionFolder sessionFolder, boolean requireMeasurementFolder) {
        this.enabledVitalSigns = enabledVitalSigns;
        this.deviceOrientation = deviceOrientation;
        this.roiDetectionAlwaysOn = roiDetectionAlwaysOn;
        this.ignoreErrors = ignoreErrors;
        this.minimumMeasurementTime = minimumMeasurementTime;
        this.maximumMeasurementTime = maximumMeasurementTime;
        this.sessionFolder = sessionFolder;
        this.requireMeasurementFolder = requireMeasurementFolder;
    }

    public DeviceOrientation getDeviceOrientation() {
        return deviceOrientation;
    }

    public EnabledVitalSigns getEnabledVitalSigns() {
        return enabledVitalSigns;
    }

    public long getMaximumMeasurementTime() { return maximumMeasurementTime; }

    public long getMinimumMeasurementTime() { return minimumMeasurementTime; }

    public SessionFolder getSessionFolder() { return sessionFolder; }

    public boolean ignoreMeasurementErrors() { return ignoreErrors; }

    public boolean isROIDetectionAlwaysOn() {
        return roiDetectionAlwaysOn;
    }

    public boolean isRequireMeasurementFolder() { return requireMeasurementFolder; }
}
