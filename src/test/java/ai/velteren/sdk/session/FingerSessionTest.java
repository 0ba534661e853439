package ai.velteren.sdk.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ai.velteren.sdk.session.SessionEvents.behindTheLicenceCheck;
import static ai.velteren.sdk.session.SessionEvents.call;
import static ai.velteren.sdk.session.SessionEvents.code;
import static ai.velteren.sdk.session.SessionEvents.end;
import static ai.velteren.sdk.session.SessionEvents.poll;
import static ai.velteren.sdk.session.SessionEvents.refusal;
import static ai.velteren.sdk.session.SessionEvents.waitFor;
import static org.robolectric.Shadows.shadowOf;

import ai.velteren.sdk.api.SessionEnabledVitalSigns;
import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.images.DeviceOrientation;
import ai.velteren.sdk.api.license.LicenseActivationInfo;
import ai.velteren.sdk.api.license.LicenseDetails;
import ai.velteren.sdk.api.session.Session;
import ai.velteren.sdk.api.session.SessionState;
import ai.velteren.sdk.api.vital_signs.VitalSignTypes;
import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.frames.CameraFramesProducer;
import ai.velteren.sdk.frames.FramesProducerFactory;
import ai.velteren.sdk.frames.camera.Camera;
import ai.velteren.sdk.frames.camera.CameraConfig;
import ai.velteren.sdk.frames.camera.CameraFactory;
import ai.velteren.sdk.license.LicenseAuthenticationDataFactory;
import ai.velteren.sdk.license.LicenseResult;
import ai.velteren.sdk.preprocessing.DeviceOrientationAccelerometerSource;
import ai.velteren.sdk.preprocessing.ImagePreprocessorFactory;
import ai.velteren.sdk.processing.CoreDriverFactory;
import ai.velteren.sdk.processing.CoreProcessorFactory;
import ai.velteren.sdk.processing.SDKDriver;
import ai.velteren.sdk.processing.SDKProcessorListener;
import ai.velteren.sdk.session.prerequisites.SessionPrerequisitesFactory;
import ai.velteren.sdk.utils.OptionalMap;

import android.app.Application;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;

import host.CameraHost;
import session.SessionOptions;

@RunWith(RobolectricTestRunner.class)
public class FingerSessionTest {
    private static final String KEY = "AAAAAA-BBBBBB-CCCCCC-DDDDDD-EEEEEE-FFFFFF";
    private static final int PULSE = 78;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final CameraManager cameraManager = app.getSystemService(CameraManager.class);
    private final SessionEvents events = new SessionEvents();
    private CameraHost camera;
    private Session session;

    @After
    public void tearDown() throws InterruptedException {
        end(session);
        if (camera != null)
            camera.close();
    }

    /**
     * Strict guidance asks the core to enforce the licence, which the licence stand-in never
     * activates; the vital-sign list is read from a licence result handed to the session as the
     * licence thread hands an activated one.
     */
    @Test
    public void fingerSessionLeavesOutItsVitalSignsAndItsStartIsRefusedByTheLicence() throws Exception {
        openCameraHost();
        session = listen(new FingerSessionBuilder(app)).build(new LicenseDetails(KEY));
        assertEquals("LICENSE 2001", code(events.next(ErrorData.class)));
        assertTrue(waitFor(session, SessionState.READY));

        ((SDKProcessorListener) session).onLicenseResult(new LicenseResult(new LicenseActivationInfo("activation"),
                new EnabledVitalSigns(VitalSignTypes.all()), new EnabledVitalSigns(0), null));
        SessionEnabledVitalSigns enabled = events.next(SessionEnabledVitalSigns.class);
        for (int type : VitalSignTypes.all())
            assertEquals(String.valueOf(type), type != 64 && type != 1048576 && type != 2097152, enabled.isMeasurementEnabled(type));

        session.start(20);
        assertEquals("INITIALIZATION 2001", code(events.next(ErrorData.class)));
        assertTrue(waitFor(session, SessionState.READY));
        assertFalse(camera.torch());
    }

    @Test
    public void backCameraWithoutFlashIsCamera6() {
        shadowOf(cameraManager).addCamera(CameraHost.BACK_CAMERA, CameraHost.characteristics(CameraCharacteristics.LENS_FACING_BACK, false));
        shadowOf(cameraManager).addCamera(CameraHost.FRONT_CAMERA, CameraHost.characteristics(CameraCharacteristics.LENS_FACING_FRONT, true));

        assertEquals("CAMERA 6", refusal(() -> new FingerSessionBuilder(app).build(new LicenseDetails(KEY))));
        assertEquals(List.of(), shadowOf(app.getSystemService(SensorManager.class)).getListeners());
    }

    /**
     * Behind the licence check. The 40 s measurement lies between the default (35 s) and the finger
     * (50 s) thresholds of SDNN, mean RRI and RMSSD, so the vital signs asked of the core at its end
     * show which table applies.
     */
    @Test
    public void fingerMeasurementLightsTheTorchGivesThePulseAndStopsWhenTheTorchGoesOff() throws Exception {
        openCameraHost();
        AtomicLong askedAtStop = new AtomicLong(-1);
        session = behindTheLicenceCheck(joinUnenforced(listen(new FingerSessionBuilder(app)), driver -> (SDKDriver) Proxy.newProxyInstance(
                SDKDriver.class.getClassLoader(), new Class<?>[]{SDKDriver.class}, (proxy, method, args) -> {
                    if (method.getName().equals("stop"))
                        askedAtStop.set(((EnabledVitalSigns) args[0]).getEnabledVitalsSigns());
                    return call(method, driver, args);
                })));
        assertTrue(waitFor(session, SessionState.READY));
        assertFalse(camera.torch());

        session.start(40);
        assertTrue(waitFor(session, SessionState.PROCESSING));
        assertTrue(poll(camera::torch));
        VitalSignsResults results = events.next(VitalSignsResults.class);
        assertFalse(camera.torch());
        assertEquals(PULSE, (Integer) results.getResult(1).getValue(), 3);
        // Pulse (20 s), oxygen saturation (35 s), respiration and PRQ (37 s), wellness (20 s).
        assertEquals(1 | 4 | 2 | 4096 | 131072 | 262144, askedAtStop.get());

        session.start(20);
        assertTrue(poll(camera::torch));
        cameraManager.setTorchMode(CameraHost.BACK_CAMERA, false);
        assertTrue(events.error("CAMERA 7"));
        assertTrue(waitFor(session, SessionState.READY));
    }

    /**
     * Joins a finger session as FaceFingerSessionFactory does, but with a driver that does not
     * enforce the licence, since the licence stand-in activates none.
     */
    private static Session joinUnenforced(FingerSessionBuilder builder, UnaryOperator<SDKDriver> driverWrapper) {
        Application app = RuntimeEnvironment.getApplication();
        SessionOptions options = new SessionOptions(new OptionalMap(builder.getOptions()));
        DeviceOrientationAccelerometerSource accelerometerSource = new DeviceOrientationAccelerometerSource(app);
        Camera camera = CameraFactory.create(app, builder.getCameraLocation(), true, accelerometerSource, DeviceOrientation.PORTRAIT, MeasurementMode.FINGER, options.getCameraSettings());
        CameraFramesProducer producer = FramesProducerFactory.create(camera, ImagePreprocessorFactory.create(app, accelerometerSource, null, builder.getCameraLocation(), camera.getCameraOffset()));
        List<CameraConfig> cameras = new ArrayList<>();
        cameras.add(producer.getCameraConfig());
        SDKDriver driver = CoreDriverFactory.create(app, LicenseAuthenticationDataFactory.create(app, new LicenseDetails(KEY)), cameras,
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), SessionUtils.createSessionFolder(app, options.getRecordingSubject()),
                options.getOperationMode(), null, SessionUtils.creationTime, false);
        Session session = new FramesSession(producer,
                CoreProcessorFactory.create(driverWrapper.apply(driver), MeasurementMode.FINGER),
                SessionDispatcherFactory.createDispatcher(app, MeasurementMode.FINGER, builder.getSessionInfoListener(), builder.getVitalSignsListener(), null, null, null, options, false),
                SessionPrerequisitesFactory.create(app, options.getMinimumBatteryLevel(), options.allowPowerSaveMode()),
                producer,
                new VitalSignsSessionConfiguration(SessionUtils.enabledVitalSignsFor(MeasurementMode.FINGER), null, false, false, 20, 180, null, false));
        SessionRegistry.register(session);
        return session;
    }

    private void openCameraHost() throws Exception {
        camera = new CameraHost(app, SessionEvents.frames(folder, PULSE));
    }

    private FingerSessionBuilder listen(FingerSessionBuilder builder) {
        builder.withSessionInfoListener(events).withVitalSignsListener(events);
        return builder;
    }
}
