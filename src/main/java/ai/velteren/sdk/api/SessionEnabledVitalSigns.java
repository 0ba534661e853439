/*
 * Holds three EnabledVitalSigns sets, from the device, the measurement and the licence, and
 * answers for a vital sign type from each set alone or from all three together.
 */
package ai.velteren.sdk.api;

import ai.velteren.sdk.api.vital_signs.VitalSignType;
import ai.velteren.sdk.session.EnabledVitalSigns;

/**
 * The vital signs a session can report: a type is enabled only when the device, the measurement
 * and the licence all enable it.
 */
public class SessionEnabledVitalSigns {
    private final EnabledVitalSigns deviceEnabledVitalSigns;
    private final EnabledVitalSigns measurementEnabledVitalSigns;
    private final EnabledVitalSigns licenseEnabledVitalSigns;

    public SessionEnabledVitalSigns(EnabledVitalSigns deviceEnabledVitalSigns,
                                    EnabledVitalSigns measurementEnabledVitalSigns,
                                    EnabledVitalSigns licenseEnabledVitalSigns) {
        this.deviceEnabledVitalSigns = deviceEnabledVitalSigns;
        this.measurementEnabledVitalSigns = measurementEnabledVitalSigns;
        this.licenseEnabledVitalSigns = licenseEnabledVitalSigns;
    }

    public boolean isDeviceEnabled(@VitalSignType int vitalSignType) {
        return deviceEnabledVitalSigns.isEnabled(vitalSignType);
    }

    public boolean isMeasurementEnabled(@VitalSignType int vitalSignType) {
        return measurementEnabledVitalSigns.isEnabled(vitalSignType);
    }

    public boolean isLicenseEnabled(@VitalSignType int vitalSignType) {
        return licenseEnabledVitalSigns.isEnabled(vitalSignType);
    }

    /**
     * The && chain short-circuits, so a type the device disables returns false without consulting
     * the other two sets. A type enabled by the device and the measurement but not by the licence
     * also gives false. Each set is stored as given, and a null set throws NullPointerException
     * when it is reached.
     */
    public boolean isEnabled(@VitalSignType int vitalSignType) {
        return isDeviceEnabled(vitalSignType) && isMeasurementEnabled(vitalSignType) && isLicenseEnabled(vitalSignType);
    }
}
