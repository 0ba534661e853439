/*
 * Builds camera-based face and finger sessions. Both entry points hold SessionUtils.lock while
 * createSession does its checks in order: the native library is loaded, every earlier session is
 * terminated, and the license is valid. It then wires the camera producer, core driver, processor,
 * message dispatcher and prerequisites into one session. Developer mode picks
 * DevelopmentCameraSession with open-ended measurement limits and an optional session folder;
 * otherwise FramesSession gets fixed limits of 20 and 180. The new session is registered so the
 * next creation sees it.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.images.DeviceOrientation;
import ai.velteren.sdk.api.session.Session;
import ai.velteren.sdk.api.session.demographics.SubjectDemographic;
import ai.velteren.sdk.frames.CameraFramesProducer;
import ai.velteren.sdk.frames.FramesProducerFactory;
import ai.velteren.sdk.frames.camera.Camera;
import ai.velteren.sdk.frames.camera.CameraConfig;
import ai.velteren.sdk.frames.camera.CameraFactory;
import ai.velteren.sdk.license.LicenseAuthenticationDataFactory;
import ai.velteren.sdk.logging.SessionFolder;
import ai.velteren.sdk.preprocessing.DeviceOrientationAccelerometerSource;
import ai.velteren.sdk.preprocessing.ImagePreprocessorFactory;
import ai.velteren.sdk.processing.CoreDriverFactory;
import ai.velteren.sdk.processing.CoreProcessorFactory;
import ai.velteren.sdk.processing.SDKDriver;
import ai.velteren.sdk.processing.SDKProcessor;
import ai.velteren.sdk.session.dispatcher.SessionMessageDispatcher;
import ai.velteren.sdk.session.prerequisites.SessionPrerequisite;
import ai.velteren.sdk.session.prerequisites.SessionPrerequisitesFactory;
import ai.velteren.sdk.utils.OptionalMap;

import java.util.ArrayList;
import java.util.List;

import session.SessionOptions;

abstract class FaceFingerSessionFactory {

    static Session createFaceSession(FaceSessionBuilder faceSessionBuilder) {
        synchronized (SessionUtils.lock) {

            // Face sessions fall back to PORTRAIT when the builder gives no orientation, so their
            // configuration never carries null.
            DeviceOrientation deviceOrientation = faceSessionBuilder.getDeviceOrientation() != null ? faceSessionBuilder.getDeviceOrientation() : DeviceOrientation.PORTRAIT;

            // Demographics are checked before the shared path begins, ahead of any camera or
            // driver setup.
            SessionUtils.validateDemographic(faceSessionBuilder.getSubjectDemographic());
            return createSession(faceSessionBuilder, deviceOrientation, faceSessionBuilder.getSubjectDemographic(), faceSessionBuilder.isDetectionAlwaysOn());
        }
    }

    static Session createFingerSession(FingerSessionBuilder fingerSessionBuilder) {
        synchronized (SessionUtils.lock) {
            // Finger sessions pass no orientation, no demographic and ROI detection off. The
            // orientation stays null in the configuration and the preprocessor; only the camera
            // substitutes PORTRAIT.
            return createSession(fingerSessionBuilder, null, null, false);
        }
    }


    /**
     * These guards run before anything is opened: the native library flag, then the registry, then
     * the license.
     */
    private static Session createSession(SessionBuilder sessionBuilder, DeviceOrientation deviceOrientation, SubjectDemographic subjectDemographic, boolean roiDetectionAlwaysOn) {

        if (!SessionUtils.nativeLibraryLoaded) {
            throw new HealthMonitorException("INITIALIZATION", 7006);
        }

        // No new session is created while any registered one is in a state other than TERMINATED.
        // Holding SessionUtils.lock keeps this check and the register call below from interleaving
        // with another creation through these factories.
        if (!SessionRegistry.allTerminated())
            throw new HealthMonitorException("INITIALIZATION", 7009);

        SessionUtils.validateLicense(sessionBuilder.getLicenseDetails());

        SessionOptions options = new SessionOptions(new OptionalMap(sessionBuilder.getOptions()));

        SessionFolder sessionFolder = SessionUtils.createSessionFolder(sessionBuilder.getContext(), options.getRecordingSubject());

        boolean isFinger = sessionBuilder.getMeasurementMode() == MeasurementMode.FINGER;

        // The camera producer is built first because the driver needs its CameraConfig.
        CameraFramesProducer cameraFramesProducer = createCameraProducer(sessionBuilder, deviceOrientation, isFinger, options.getCameraSettings());

        SDKDriver sdkDriver = createDriver(
                sessionBuilder,
                cameraFramesProducer.getCameraConfig(),
                sessionFolder,
                options,
                subjectDemographic
        );

        SDKProcessor sdkProcessor = CoreProcessorFactory.create(sdkDriver, sessionBuilder.getMeasurementMode());
        // No PPG device listener is passed for camera sessions. The development listener is read
        // from the raw options map under the key developmentListener and cast.
        SessionMessageDispatcher messageDispatcher = SessionDispatcherFactory.createDispatcher(
                sessionBuilder.getContext(),
                sessionBuilder.getMeasurementMode(),
                sessionBuilder.getSessionInfoListener(),
                sessionBuilder.getVitalSignsListener(),
                sessionBuilder.getImageListener(),
                null,
                (DevelopmentListener) sessionBuilder.getOptions().get("developmentListener"),
                options,
                SessionUtils.is_dev_mode()
        );
        SessionPrerequisite prerequisite = SessionPrerequisitesFactory.create(
                sessionBuilder.getContext(),
                options.getMinimumBatteryLevel(),
                options.allowPowerSaveMode()
        );
        Session session;

        VitalSignsSessionConfiguration configuration;
        // In developer mode the limits are 0 and Long.MAX_VALUE, measurement errors follow the
        // options, and the logging option decides whether start creates a measurement folder.
        // Production fixes the limits at 20 and 180, never ignores errors and has no folder.
        if (SessionUtils.is_dev_mode()) {
            configuration = new VitalSignsSessionConfiguration(
                    SessionUtils.enabledVitalSignsFor(sessionBuilder.getMeasurementMode()),
                    deviceOrientation,
                    roiDetectionAlwaysOn,
                    options.ignoreMeasurementErrors(),
                    0,
                    Long.MAX_VALUE,
                    sessionFolder,
                    options.isLogging()
            );
            // Only finger sessions get the producer as torch controller; face sessions pass null.
            session = new DevelopmentCameraSession(cameraFramesProducer, sdkProcessor, messageDispatcher, prerequisite, isFinger ? cameraFramesProducer : null, configuration);
        } else {
            configuration = new VitalSignsSessionConfiguration(
                    SessionUtils.enabledVitalSignsFor(sessionBuilder.getMeasurementMode()),
                    deviceOrientation,
                    roiDetectionAlwaysOn,
                    false,
                    20,
                    180,
                    null,
                    false
            );
            session = new FramesSession(cameraFramesProducer, sdkProcessor, messageDispatcher, prerequisite, isFinger ? cameraFramesProducer : null, configuration);
        }
        // The session is registered only after construction succeeds, so a failed creation leaves
        // the registry unchanged.
        SessionRegistry.register(session);
        return session;
    }

    /**
     * The accelerometer source is created first because the camera and the image preprocessor both
     * take it. The preprocessor also needs the camera's offset, so it is built after the camera.
     */
    private static CameraFramesProducer createCameraProducer(SessionBuilder builder, DeviceOrientation deviceOrientation, boolean isFinger, OptionalMap cameraSettings) {

        DeviceOrientationAccelerometerSource accelerometerSource = new DeviceOrientationAccelerometerSource(builder.getContext());
        Camera camera;
        try {
            camera = CameraFactory.create(
                    builder.getContext(),
                    builder.getCameraLocation(),
                    isFinger,
                    accelerometerSource,
                    deviceOrientation != null ? deviceOrientation:DeviceOrientation.PORTRAIT,
                    builder.getMeasurementMode(),
                    cameraSettings
            );
        } catch (HealthMonitorException e) {
            // A camera releases the source when it closes; without one it is released here.
            accelerometerSource.release();
            throw e;
        }

        return FramesProducerFactory.create(camera, ImagePreprocessorFactory.create(builder.getContext(), accelerometerSource, deviceOrientation, builder.getCameraLocation(), camera.getCameraOffset()));
    }


    private static SDKDriver createDriver(
            SessionBuilder builder,
            CameraConfig cameraConfig,
            SessionFolder sessionFolder,
            SessionOptions options,
            SubjectDemographic subjectDemographic
    ) {
        // The driver gets exactly one camera config and empty PPG, accelerometer and gyroscope
        // lists, with strict guidance taken from the builder.
        List<CameraConfig> cameraConfigs = new ArrayList<>(); cameraConfigs.add(cameraConfig);
        return CoreDriverFactory.create(
                builder.getContext(),
                LicenseAuthenticationDataFactory.create(builder.getContext(), builder.getLicenseDetails()),
                cameraConfigs,
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>(),
                sessionFolder,
                options.getOperationMode(),
                subjectDemographic,
                SessionUtils.creationTime,
                builder.isStrictMeasurementGuidance()
        );
    }
}
