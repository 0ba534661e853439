/*
 * Collects face-mode settings on top of SessionBuilder: front camera and FACE mode with strict
 * guidance initially off, plus device orientation, subject demographic and an always-on detection
 * flag. Each with setter stores its value and returns the builder for chaining. build records the
 * license details and hands the builder itself to FaceFingerSessionFactory.createFaceSession.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.api.images.DeviceOrientation;
import ai.velteren.sdk.api.license.LicenseDetails;
import ai.velteren.sdk.api.session.Session;
import ai.velteren.sdk.api.session.demographics.SubjectDemographic;
import ai.velteren.sdk.frames.camera.CameraLocation;

import android.content.Context;

public class FaceSessionBuilder extends SessionBuilder {

    private DeviceOrientation deviceOrientation;
    private boolean detectionAlwaysOn;
    private SubjectDemographic subjectDemographic;

    public FaceSessionBuilder(Context context) {
        super(context, MeasurementMode.FACE, CameraLocation.FRONT, false);
    }

    public DeviceOrientation getDeviceOrientation() {
        return deviceOrientation;
    }

    public SubjectDemographic getSubjectDemographic() {
        return subjectDemographic;
    }

    public boolean isDetectionAlwaysOn() {
        return detectionAlwaysOn;
    }

    public SessionBuilder withDetectionAlwaysOn(boolean detectionAlwaysOn) {
        this.detectionAlwaysOn = detectionAlwaysOn;
        return this;
    }

    public FaceSessionBuilder withDeviceOrientation(DeviceOrientation deviceOrientation) {
        this.deviceOrientation = deviceOrientation;
        return this;
    }

    /**
     * Overrides the false set by the constructor; the field lives in SessionBuilder and is read
     * through isStrictMeasurementGuidance.
     */
    public FaceSessionBuilder withStrictMeasurementGuidance(boolean strictMeasurementGuidance) {
        this.strictMeasurementGuidance = strictMeasurementGuidance;
        return this;
    }

    public FaceSessionBuilder withSubjectDemographic(SubjectDemographic subjectDemographic) {
        this.subjectDemographic = subjectDemographic;
        return this;
    }

    @Override
    public Session build(LicenseDetails licenseDetails) {
        // Stored on the builder before the factory runs, so the factory can reach it through
        // getLicenseDetails.
        this.licenseDetails = licenseDetails;
        return FaceFingerSessionFactory.createFaceSession(this);
    }
}
