/*
 * Bundles what the session publishes once a licence is activated: the activation info, the enabled
 * vital signs, those enabled with an external sensor, and the offline-measurement allowance.
 */
package ai.velteren.sdk.license;

import ai.velteren.sdk.api.license.LicenseActivationInfo;
import ai.velteren.sdk.api.license.LicenseOfflineMeasurements;
import ai.velteren.sdk.session.EnabledVitalSigns;

/**
 * An activated licence as the session publishes it. The offline measurements are null when the
 * licence grants none.
 */
public class LicenseResult {

    private final LicenseActivationInfo licenseActivationInfo;
    private final EnabledVitalSigns enabledVitalSigns;
    /**
     * Kept apart from enabledVitalSigns, as LicenseTokenData carries the external-sensor mask
     * separately.
     */
    private final EnabledVitalSigns externalSensorEnabledVitalSigns;
    /**
     * May be null, so callers must check it before use.
     */
    private final LicenseOfflineMeasurements licenseOfflineMeasurements;

    public LicenseResult(LicenseActivationInfo licenseActivationInfo, EnabledVitalSigns enabledVitalSigns, EnabledVitalSigns externalSensorEnabledVitalSigns, LicenseOfflineMeasurements licenseOfflineMeasurements) {
        this.licenseActivationInfo = licenseActivationInfo;
        this.enabledVitalSigns = enabledVitalSigns;
        this.externalSensorEnabledVitalSigns = externalSensorEnabledVitalSigns;
        this.licenseOfflineMeasurements = licenseOfflineMeasurements;
    }

    /**
     * Returns the whole LicenseActivationInfo object, not only an id.
     */
    public LicenseActivationInfo getLicenseActivationID() {
        return licenseActivationInfo;
    }

    public EnabledVitalSigns getEnabledVitalSigns() {
        return enabledVitalSigns;
    }

    public EnabledVitalSigns getExternalSensorEnabledVitalSigns() {
        return externalSensorEnabledVitalSigns;
    }

    public LicenseOfflineMeasurements getLicenseOfflineMeasurements() {
        return licenseOfflineMeasurements;
    }
}
