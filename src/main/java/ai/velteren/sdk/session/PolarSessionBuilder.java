/*
 * Gathers settings for a PPG_DEVICE session with PPGDeviceType.POLAR and the device ID given at
 * construction, and does not extend SessionBuilder. Listener and demographic setters store their
 * argument and return the builder for chaining. build first checks
 * Dependencies.hasPolarDependencies and throws an INITIALIZATION HealthMonitorException with code
 * 7010 when the check fails; only then does it record the license details and pass the builder to
 * PolarSessionFactory.create.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.license.LicenseDetails;
import ai.velteren.sdk.api.session.Session;
import ai.velteren.sdk.api.session.SessionInfoListener;
import ai.velteren.sdk.api.session.demographics.SubjectDemographic;
import ai.velteren.sdk.api.session.ppg_device.PPGDeviceInfoListener;
import ai.velteren.sdk.api.vital_signs.VitalSignsListener;
import ai.velteren.sdk.ppg_data.ppg_device.PPGDeviceType;
import ai.velteren.sdk.utils.Dependencies;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PolarSessionBuilder {

    public static final String POLAR_MIN_VERSION = "2.1.0";

    private PPGDeviceInfoListener ppgDeviceInfoListener;
    private SessionInfoListener sessionInfoListener;
    private SubjectDemographic subjectDemographic;
    private VitalSignsListener vitalSignsListener;

    private LicenseDetails licenseDetails;
    /**
     * Starts as an empty HashMap and is never set to null, because withOptions skips null.
     */
    private Map<String, Object> options = new HashMap<>();

    private final Context context;
    private final MeasurementMode measurementMode;

    private final PPGDeviceType ppgDeviceType;
    private final String polarDeviceId;

    public PolarSessionBuilder(Context context, String polarDeviceId) {
        this.context = context;
        this.measurementMode = MeasurementMode.PPG_DEVICE;

        this.ppgDeviceType = PPGDeviceType.POLAR;
        this.polarDeviceId = polarDeviceId;
    }

    public Context getContext() {
        return context;
    }

    public LicenseDetails getLicenseDetails() {
        return licenseDetails;
    }

    public MeasurementMode getMeasurementMode() {
        return measurementMode;
    }

    /**
     * Returns the held map itself, so changes made through it or through the map given to
     * withOptions show up here.
     */
    public Map<String, Object> getOptions() {
        return options;
    }

    public PPGDeviceInfoListener getPPGDeviceInfoListener() {
        return ppgDeviceInfoListener;
    }

    public PPGDeviceType getPPGDeviceType() {
        return ppgDeviceType;
    }

    public String getPolarDeviceID() {
        return polarDeviceId;
    }

    public SessionInfoListener getSessionInfoListener() {
        return sessionInfoListener;
    }

    public SubjectDemographic getSubjectDemographic() {
        return subjectDemographic;
    }

    public VitalSignsListener getVitalSignsListener() {
        return vitalSignsListener;
    }

    public PolarSessionBuilder withOptions(Map<String, Object> options) {
        // Null keeps the current map; otherwise the caller's own map is kept as is, with no copy
        // of its entries.
        if (options != null) {
            this.options = options;
        }
        return this;
    }

    public PolarSessionBuilder withPPGDeviceInfoListener(PPGDeviceInfoListener listener) {
        this.ppgDeviceInfoListener = listener;
        return this;
    }

    public PolarSessionBuilder withSessionInfoListener(SessionInfoListener listener) {
        this.sessionInfoListener = listener;
        return this;
    }

    public PolarSessionBuilder withSubjectDemographic(SubjectDemographic subjectDemographic) {
        this.subjectDemographic = subjectDemographic;
        return this;
    }

    public PolarSessionBuilder withVitalSignsListener(VitalSignsListener listener) {
        this.vitalSignsListener = listener;
        return this;
    }

    public Session build(LicenseDetails licenseDetails) {
        // The dependency check runs before licenseDetails is assigned, so a failed build leaves
        // the builder's earlier license details in place.
        if (!Dependencies.hasPolarDependencies()) {
            throw new HealthMonitorException("INITIALIZATION", 7010);
        }

        this.licenseDetails = licenseDetails;
        return PolarSessionFactory.create(this);
    }
}
