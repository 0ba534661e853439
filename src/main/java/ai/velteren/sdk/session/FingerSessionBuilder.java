/*
 * Fixes a deprecated finger-mode setup: FINGER mode, back camera and strict measurement guidance
 * on. build records the license details and hands the builder to
 * FaceFingerSessionFactory.createFingerSession.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.api.license.LicenseDetails;
import ai.velteren.sdk.api.session.Session;
import ai.velteren.sdk.frames.camera.CameraLocation;

import android.content.Context;

@Deprecated
public class FingerSessionBuilder extends SessionBuilder {

    public FingerSessionBuilder(Context context) {
        super(context, MeasurementMode.FINGER, CameraLocation.BACK, true);
    }

    @Override
    public Session build(LicenseDetails licenseDetails) {
        this.licenseDetails = licenseDetails;
        return FaceFingerSessionFactory.createFingerSession(this);
    }
}
