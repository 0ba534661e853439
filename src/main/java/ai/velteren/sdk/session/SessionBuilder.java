/*
 * Base for camera session builders. Subclasses fix the measurement mode, camera location and
 * initial strict-guidance flag through the protected constructor and implement build. The shared
 * setters store the image, session-info and vital-signs listeners and the options, each returning
 * the builder for chaining. licenseDetails and strictMeasurementGuidance are protected so
 * subclasses can write them directly.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.api.images.ImageListener;
import ai.velteren.sdk.api.license.LicenseDetails;
import ai.velteren.sdk.api.session.Session;
import ai.velteren.sdk.api.session.SessionInfoListener;
import ai.velteren.sdk.api.vital_signs.VitalSignsListener;
import ai.velteren.sdk.frames.camera.CameraLocation;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class SessionBuilder {

    // Measurement settings
    private final MeasurementMode measurementMode;
    /**
     * Protected and non-final so a subclass setter can change the value its constructor passed up.
     */
    protected boolean strictMeasurementGuidance;

    private ImageListener imageListener;

    // Camera related
    private final CameraLocation cameraLocation;

    private SessionInfoListener sessionInfoListener;
    private VitalSignsListener vitalSignsListener;
    private final Context context;

    /**
     * Never null: it starts empty and withOptions skips null.
     */
    private Map<String, Object> options = new HashMap<>();

    /**
     * Filled in by a subclass's build from its argument before the subclass delegates to its
     * factory.
     */
    protected LicenseDetails licenseDetails;

    protected SessionBuilder(Context context,
                             MeasurementMode measurementMode,
                             CameraLocation cameraLocation,
                             boolean strictMeasurementGuidance) {
        this.context = context;
        this.measurementMode = measurementMode;
        this.cameraLocation = cameraLocation;
        this.strictMeasurementGuidance = strictMeasurementGuidance;
    }

    public CameraLocation getCameraLocation() {
        return cameraLocation;
    }

    public Context getContext() {
        return context;
    }

    public ImageListener getImageListener() {
        return this.imageListener;
    }

    public LicenseDetails getLicenseDetails() {
        return licenseDetails;
    }

    public MeasurementMode getMeasurementMode() {
        return measurementMode;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public SessionInfoListener getSessionInfoListener() {
        return sessionInfoListener;
    }

    public VitalSignsListener getVitalSignsListener() {
        return vitalSignsListener;
    }

    public boolean isStrictMeasurementGuidance() {
        return strictMeasurementGuidance;
    }

    public SessionBuilder withImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        return this;
    }

    /**
     * Keeps the caller's map itself rather than copying it, so later edits to that map show
     * through getOptions.
     */
    public SessionBuilder withOptions(Map<String, Object> options) {
        if (options != null) {
            this.options = options;
        }
        return this;
    }

    public SessionBuilder withSessionInfoListener(SessionInfoListener sessionInfoListener) {
        this.sessionInfoListener = sessionInfoListener;
        return this;
    }

    public SessionBuilder withVitalSignsListener(VitalSignsListener vitalSignsListener) {
        this.vitalSignsListener = vitalSignsListener;
        return this;
    }

    /**
     * Subclasses return the session built from this builder's current settings.
     */
    public abstract Session build(LicenseDetails licenseDetails);
}
