/*
 * Tests face sessions through the public builder and session API. CameraHost supplies frames whose
 * pulse is PULSE, and one SessionEvents collects session info, vital signs and licence events.
 * Sessions built plainly meet the licence refusals, while wrapping a build in
 * behindTheLicenceCheck lets a measurement complete. The tests cover results and live pulse, and
 * refusals at build and at start or stop by state, duration, battery and power saving. They also
 * cover threads and sensor listeners left after a session, a camera error racing the start task,
 * licence results, and per-frame metadata of a camera opened on its own. tearDown always ends the
 * session and closes the camera, so each test keeps its session in the field.
 */
package ai.velteren.sdk.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ai.velteren.sdk.session.SessionEvents.behindTheLicenceCheck;
import static ai.velteren.sdk.session.SessionEvents.code;
import static ai.velteren.sdk.session.SessionEvents.end;
import static ai.velteren.sdk.session.SessionEvents.ended;
import static ai.velteren.sdk.session.SessionEvents.poll;
import static ai.velteren.sdk.session.SessionEvents.refusal;
import static ai.velteren.sdk.session.SessionEvents.waitFor;
import static org.robolectric.Shadows.shadowOf;

import ai.velteren.sdk.api.SessionEnabledVitalSigns;
import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.images.DeviceOrientation;
import ai.velteren.sdk.api.images.ImageData;
import ai.velteren.sdk.api.license.LicenseActivationInfo;
import ai.velteren.sdk.api.license.LicenseDetails;
import ai.velteren.sdk.api.license.LicenseInfo;
import ai.velteren.sdk.api.license.LicenseOfflineMeasurements;
import ai.velteren.sdk.api.session.Session;
import ai.velteren.sdk.api.session.SessionState;
import ai.velteren.sdk.api.session.demographics.SubjectDemographic;
import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.frames.FramesConsumer;
import ai.velteren.sdk.frames.camera.Camera;
import ai.velteren.sdk.frames.camera.CameraFactory;
import ai.velteren.sdk.frames.camera.CameraImageData;
import ai.velteren.sdk.frames.camera.CameraListener;
import ai.velteren.sdk.frames.camera.CameraLocation;
import ai.velteren.sdk.frames.camera.CameraState;
import ai.velteren.sdk.license.LicenseResult;
import ai.velteren.sdk.processing.SDKProcessorListener;
import ai.velteren.sdk.utils.OptionalMap;

import android.app.Application;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import host.CameraHost;
import host.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class FaceSessionTest {
    private static final String KEY = "AAAAAA-BBBBBB-CCCCCC-DDDDDD-EEEEEE-FFFFFF";
    private static final int PULSE = 84;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionEvents events = new SessionEvents();
    /**
     * Holds the last image delivered with an ROI; the image listener sets it and the test thread
     * reads it.
     */
    private final AtomicReference<ImageData> imageWithROI = new AtomicReference<>();
    private CameraHost camera;
    private Session session;

    @Before
    public void setUp() throws IOException {
        camera = new CameraHost(app, SessionEvents.frames(folder, PULSE));
    }

    @After
    public void tearDown() throws InterruptedException {
        end(session);
        camera.close();
    }

    /**
     * The licence stand-in refuses the licence, and each measurement as it starts; the default
     * guidance does not enforce the licence, so the start goes on until the refusal stops it.
     */
    @Test
    public void licenceRefusalStopsTheMeasurementAndWithholdsItsResults() throws Exception {
        session = build(new FaceSessionBuilder(app));
        // The first refusal comes while building, before any start.
        assertEquals("LICENSE 2001", code(events.next(ErrorData.class)));
        assertTrue(waitFor(session, SessionState.READY));

        session.start(20);
        // The second refusal comes once the measurement starts.
        assertEquals("LICENSE 2001", code(events.next(ErrorData.class)));
        List<SessionState> measurement = List.of(SessionState.STARTING, SessionState.PROCESSING, SessionState.STOPPING, SessionState.READY);
        // The last four states must be one full measurement cycle, and more than four states means
        // READY came before it.
        assertTrue(poll(() -> events.states.size() > 4 && events.states.subList(events.states.size() - 4, events.states.size()).equals(measurement)));
        end(session);
        // Results must not arrive late either; the one-second wait bounds the check.
        assertFalse(poll(() -> events.holds(VitalSignsResults.class), 1));
    }

    @Test
    public void measurementEndsInReadyWithTheFramesPulse() throws Exception {
        session = behindTheLicenceCheck(build(new FaceSessionBuilder(app)));
        assertTrue(waitFor(session, SessionState.READY));

        session.start(20);
        // Blocks until the final results arrive.
        VitalSignsResults results = events.next(VitalSignsResults.class);

        // By the time the results reach the listener, the session is already READY again.
        assertEquals(SessionState.READY, session.getState());
        assertEquals(PULSE, (Integer) results.getResult(1).getValue(), 3);
        assertFalse(events.livePulse.isEmpty());
        // The last live pulse is already within 3 of the frames' pulse.
        assertEquals(PULSE, (Integer) events.livePulse.get(events.livePulse.size() - 1), 3);
        ImageData image = imageWithROI.get();
        assertNotNull(image);
        // The ROI must lie wholly inside the image it came with.
        assertTrue(new Rect(0, 0, image.getImage().getWidth(), image.getImage().getHeight()).contains(image.getROI()));
    }

    @Test
    public void terminateUnregistersTheSensorListeners() throws Exception {
        session = build(new FaceSessionBuilder(app));
        assertTrue(waitFor(session, SessionState.READY));

        end(session);
        // Ending the session leaves no listener registered with the sensor manager.
        assertEquals(List.of(), shadowOf(app.getSystemService(SensorManager.class)).getListeners());
    }

    /**
     * A listener slower than the 30 fps capture makes the camera skip frames; each image it gets
     * carries its own capture's metadata, or none while that capture's result has yet to come.
     */
    @Test
    public void slowCameraListenerGetsEachImageWithItsOwnMetadata() throws Exception {
        // Opened without a session, so only the listener below takes its images.
        Camera front = CameraFactory.create(app, CameraLocation.FRONT, false, null, DeviceOrientation.PORTRAIT, MeasurementMode.FACE, new OptionalMap(new HashMap<>()));
        List<Long> imageTimestamps = new CopyOnWriteArrayList<>();
        List<Object> metadataTimestamps = new CopyOnWriteArrayList<>();
        front.addListener(new CameraListener() {
            @Override
            public void onCameraImage(CameraImageData imageData) {
                imageTimestamps.add(imageData.getImage().getTimestamp());
                // Null when the image came without its capture's metadata.
                metadataTimestamps.add(imageData.getFrameMetadata() != null ? imageData.getFrameMetadata().toMap().get("timestamp") : null);
                try {
                    // 50 ms per image is slower than the 33 ms between frames at 30 fps, so the
                    // camera must skip frames.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void onCameraError(ErrorData error) {
            }

            @Override
            public void onCameraResetCompleted() {
            }

            @Override
            public void onCameraStateChange(CameraState cameraState) {
            }
        });
        front.open();
        try {
            // Twenty images take at least a second at 50 ms each.
            assertTrue(poll(() -> imageTimestamps.size() >= 20));
        } finally {
            front.close();
        }
        // The first image must carry its own metadata; later ones may have none yet, but never
        // another capture's.
        assertEquals(imageTimestamps.get(0), metadataTimestamps.get(0));
        for (int i = 0; i < imageTimestamps.size(); i++)
            assertTrue(metadataTimestamps.get(i) == null || metadataTimestamps.get(i).equals(imageTimestamps.get(i)));
    }

    @Test
    public void buildRefusesBadKeyDemographicOutOfRangeAndASecondLiveSession() {
        // A key of three groups instead of six is refused at build with 7005.
        assertEquals("INITIALIZATION 7005", refusal(() -> build(new FaceSessionBuilder(app), "AAAAAA-BBBBBB-CCCCCC")));
        // Each of the two demographics is refused at build, with 7007 and 7008.
        assertEquals("INITIALIZATION 7007", refusal(() -> build(new FaceSessionBuilder(app).withSubjectDemographic(new SubjectDemographic(SubjectDemographic.Sex.FEMALE, 30.0, 39.0)))));
        assertEquals("INITIALIZATION 7008", refusal(() -> build(new FaceSessionBuilder(app).withSubjectDemographic(new SubjectDemographic(SubjectDemographic.Sex.MALE, 17.0, 70.0)))));

        // The first session stays in the field so tearDown ends it; a second build while it lives
        // is refused with 7009.
        session = build(new FaceSessionBuilder(app));
        assertEquals("INITIALIZATION 7009", refusal(() -> build(new FaceSessionBuilder(app))));
    }

    @Test
    public void startAndStopAreRefusedOutsideTheirStatesAndTimes() throws Exception {
        session = behindTheLicenceCheck(build(new FaceSessionBuilder(app)));
        assertTrue(waitFor(session, SessionState.READY));

        // Stop is refused in READY with SESSION 6005.
        assertEquals("SESSION 6005", refusal(session::stop));
        // Durations of 19 s and 181 s are refused, while 20 s is accepted below.
        assertEquals("INITIALIZATION 7002", refusal(() -> session.start(19)));
        assertEquals("INITIALIZATION 7002", refusal(() -> session.start(181)));

        session.start(20);
        assertTrue(waitFor(session, SessionState.PROCESSING));
        // A second start while processing is refused with SESSION 6004.
        assertEquals("SESSION 6004", refusal(() -> session.start(20)));
        session.stop();
        assertTrue(waitFor(session, SessionState.READY));
    }

    @Test
    public void aMeasurementLeavesNoStartOrStopThreadBehind() throws Exception {
        session = behindTheLicenceCheck(build(new FaceSessionBuilder(app)));
        assertTrue(waitFor(session, SessionState.READY));

        session.start(20);
        assertTrue(waitFor(session, SessionState.PROCESSING));
        session.stop();
        assertTrue(waitFor(session, SessionState.READY));
        // Threads are matched by name; both must have ended once the session is READY again.
        assertTrue(ended("start_thread"));
        assertTrue(ended("stop_thread"));
    }

    /** A camera error stops the measurement on the caller's thread, here before the start task runs. */
    @Test
    public void aStopOrTerminateBeforeTheStartTaskRunsWins() throws Throwable {
        session = behindTheLicenceCheck(build(new FaceSessionBuilder(app)));
        assertTrue(waitFor(session, SessionState.READY));

        // The camera error is raised on the test thread, as the frames producer would report it.
        events.stopAndTerminateBeforeTheStartTask(session, () -> ((FramesConsumer) session).onFramesProducerError(new ErrorData("CAMERA", 1002)));
    }

    @Test
    public void startIsRefusedOnLowBatteryAndInPowerSave() throws Exception {
        session = build(new FaceSessionBuilder(app));
        assertTrue(waitFor(session, SessionState.READY));
        try {
            // A battery level of 10 refuses the start with DEVICE 14.
            battery(10);
            assertEquals("DEVICE 14", refusal(() -> session.start(20)));

            battery(100);
            // With the battery full again, power saving refuses the start with DEVICE 4.
            shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
            assertEquals("DEVICE 4", refusal(() -> session.start(20)));
        } finally {
            battery(100); // the battery receiver's last broadcast outlives the test
        }
    }

    /**
     * The licence stand-in never activates a licence, so the result is handed to the session's
     * processor listener as the licence thread hands an activated one.
     */
    @Test
    public void licenceResultReachesLicenseInfoAndEnabledVitalSigns() throws Exception {
        session = build(new FaceSessionBuilder(app));

        ((SDKProcessorListener) session).onLicenseResult(new LicenseResult(new LicenseActivationInfo("activation-7"),
                new EnabledVitalSigns(1 | 32), new EnabledVitalSigns(0), new LicenseOfflineMeasurements(10, 4, 1_900_000_000_000L)));

        LicenseInfo info = events.next(LicenseInfo.class);
        assertEquals("activation-7", info.getLicenseActivationInfo().getActivationId());
        assertEquals(4, info.getLicenseOfflineMeasurements().getRemainingMeasurements());
        SessionEnabledVitalSigns enabled = events.next(SessionEnabledVitalSigns.class);
        // With these two sets, vital sign 32 is enabled, while 2 counts as measurement-enabled
        // without being enabled.
        assertTrue(enabled.isEnabled(32));
        assertTrue(enabled.isMeasurementEnabled(2));
        assertFalse(enabled.isEnabled(2));
    }

    private Session build(FaceSessionBuilder builder) {
        return build(builder, KEY);
    }

    private Session build(FaceSessionBuilder builder, String key) {
        return builder.withSessionInfoListener(events)
                .withVitalSignsListener(events)
                .withImageListener(image -> {
                    // Only images that carry an ROI are kept.
                    if (image.getROI() != null) imageWithROI.set(image);
                })
                .build(new LicenseDetails(key));
    }

    private void battery(int level) {
        DeviceHost.battery(level);
        // Idling the main looper delivers the battery broadcast before the next start is tried.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
