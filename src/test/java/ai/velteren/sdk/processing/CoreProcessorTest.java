/*
 * Tests the processor that passes frames to an SDK driver. It runs once with the driver the
 * factory builds, fed synthetic bitmaps whose green channel pulses at PULSE beats per minute, once
 * with a driver that fails on every frame, and once through a face session that enforces the
 * licence. The shared listener puts licence errors and results, live vital signs, final results,
 * warnings and errors into one blocking queue in arrival order, where SessionEvents.next takes the
 * next event of a given type. SNR, PAI and ambience callbacks are dropped. Each processor is
 * terminated in a finally block even when an assertion fails.
 */
package ai.velteren.sdk.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ai.velteren.sdk.session.SessionEvents.end;
import static ai.velteren.sdk.session.SessionEvents.poll;
import static ai.velteren.sdk.session.SessionEvents.waitFor;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.alerts.WarningData;
import ai.velteren.sdk.api.license.LicenseDetails;
import ai.velteren.sdk.api.session.Session;
import ai.velteren.sdk.api.session.SessionState;
import ai.velteren.sdk.api.vital_signs.VitalSign;
import ai.velteren.sdk.api.vital_signs.VitalSignTypes;
import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.frames.BitmapImageData;
import ai.velteren.sdk.license.LicenseAuthenticationDataFactory;
import ai.velteren.sdk.license.LicenseMessage;
import ai.velteren.sdk.license.LicenseResult;
import ai.velteren.sdk.logging.SessionFolder;
import ai.velteren.sdk.preprocessing.BitmapInfo;
import ai.velteren.sdk.session.EnabledVitalSigns;
import ai.velteren.sdk.session.FaceSessionBuilder;
import ai.velteren.sdk.session.MeasurementMode;
import ai.velteren.sdk.session.SessionEvents;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.CameraHost;
import host.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class CoreProcessorTest {
    private static final String KEY = "AAAAAA-BBBBBB-CCCCCC-DDDDDD-EEEEEE-FFFFFF";
    private static final double PULSE = 66;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Blocking, so the test thread can wait for the events that listener calls add.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    /**
     * Frames are fed faster than real time (their timestamps are the frames' own), but the pulse is
     * kept only when the measurement lasted its 20 s threshold on the wall clock. The licence
     * stand-in refuses the licence and then the measurement; this listener, unlike a session's,
     * goes on measuring.
     */
    @Test
    public void processorMeasuresThePulseOfItsFramesAndReportsTheLicenceErrors() throws Exception {
        Class.forName("ai.velteren.sdk.session.SessionUtils"); // loads the core, as a session's build does
        try (DeviceHost host = new DeviceHost()) {
            SDKDriver driver = CoreDriverFactory.create(app, LicenseAuthenticationDataFactory.create(app, new LicenseDetails(KEY)),
                    new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new SessionFolder(app.getFilesDir().getPath(), null), new CoreDriverOperationMode(1, false), null, 0, false);
            SDKProcessor processor = CoreProcessorFactory.create(driver, MeasurementMode.FACE);
            processor.setListener(listener);
            try {
                // The licence start is refused at once with LICENSE 2001, before any measurement.
                processor.startLicense();
                ErrorData licenceError = SessionEvents.next(events, ErrorData.class);
                assertEquals("LICENSE", licenceError.getDomain());
                assertEquals(2001, licenceError.getCode());

                processor.startMeasuring(null, new EnabledVitalSigns(VitalSignTypes.all()));
                long started = System.currentTimeMillis();
                Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                // 600 frames at 30 fps make 20 s of frame time; t is each frame's timestamp in
                // seconds.
                for (int i = 0; i < 20 * 30; i++) {
                    double t = i / 30.0;
                    // Green swings 12 around 120 at PULSE/60 = 1.1 Hz, so it runs between 108 and
                    // 132 with a period of about 0.91 s; red 190 and blue 110 stay fixed.
                    bitmap.eraseColor(Color.rgb(190, (int) Math.round(120 + 12 * Math.sin(2 * Math.PI * PULSE / 60 * t)), 110));
                    assertNotNull(processor.process(new BitmapImageData("front_camera", new BitmapInfo(bitmap, 0), bitmap, t, null, true)));
                }
                // The refusal of the measurement, the run's second licence error.
                assertEquals("LICENSE", SessionEvents.next(events, ErrorData.class).getDomain());
                VitalSign live = SessionEvents.next(events, VitalSign.class);
                // Type 1 carries the pulse, which must be within 3 bpm of the frames' 66.
                assertEquals(1, live.getType());
                assertEquals(PULSE, (Integer) live.getValue(), 3);

                // Sleeps out the rest of 20 s of wall clock from the start. If feeding took 4 s it
                // sleeps 16 s; if feeding took longer than 20 s the max gives 0 and it does not
                // sleep.
                Thread.sleep(Math.max(0, started + 20_000 - System.currentTimeMillis()));
                processor.stop();
                // Stopping yields the final results, whose pulse must also be within 3 of PULSE.
                VitalSignsResults results = SessionEvents.next(events, VitalSignsResults.class);
                assertEquals(PULSE, (Integer) results.getResult(1).getValue(), 3);
            } finally {
                processor.terminate();
            }
        }
    }

    /**
     * A driver error on a frame goes to the listener, and the frame's caller gets no result instead
     * of waiting for ever; the next frame is taken too.
     */
    @Test
    public void driverErrorOnAFrameGivesNoResultAndReachesTheListener() throws Exception {
        SDKProcessor processor = CoreProcessorFactory.create(new FrameFailingDriver(), MeasurementMode.FACE);
        processor.setListener(listener);
        // Calling process on another thread lets a call that never returns show up as a timeout
        // after 10 s instead of hanging the test.
        ExecutorService caller = Executors.newSingleThreadExecutor();
        try {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // Two frames, to show that the frame after a failure is still taken.
            for (int i = 0; i < 2; i++) {
                BitmapImageData frame = new BitmapImageData("front_camera", new BitmapInfo(bitmap, 0), bitmap, i / 30.0, null, true);
                assertNull(caller.submit(() -> processor.process(frame)).get(10, TimeUnit.SECONDS));
                // The driver's INTERNAL 80001 reaches the listener once per frame.
                assertEquals(80001, SessionEvents.next(events, ErrorData.class).getCode());
            }
        } finally {
            // shutdownNow interrupts a call still stuck in process before the processor is
            // terminated.
            caller.shutdownNow();
            processor.terminate();
        }
    }

    /**
     * Strict measurement guidance has the core enforce the licence, which the licence server
     * stand-in never grants.
     */
    @Test
    public void enforcedLicenceRefusesTheStart() throws Exception {
        SessionEvents sessionEvents = new SessionEvents();
        try (CameraHost host = new CameraHost(app, SessionEvents.frames(folder, PULSE))) {
            Session session = new FaceSessionBuilder(app).withStrictMeasurementGuidance(true).withSessionInfoListener(sessionEvents).build(new LicenseDetails(KEY));
            try {
                // The session must reach READY before the start is tried.
                assertTrue(poll(() -> sessionEvents.states.contains(SessionState.READY)));
                session.start(20);
                // With the licence enforced, the refusal comes as INITIALIZATION 2001.
                assertTrue(sessionEvents.error("INITIALIZATION 2001"));
                // After the refusal the session is back in READY.
                assertTrue(waitFor(session, SessionState.READY));
            } finally {
                end(session);
            }
        }
    }

    /** A driver that fails on every frame with its error for a released core. */
    private static class FrameFailingDriver implements SDKDriver {
        /**
         * Every call except frame processing returns null or does nothing, so only frames fail.
         */
        @Override public LicenseMessage pollLicenseMessage() { return null; }
        @Override public CoreMessage pollMessage() { return null; }
        @Override public CoreProcessResult process(CoreProcessData processData) { throw new HealthMonitorException("INTERNAL", 80001); }
        @Override public void process(CoreProcessPPGData processData) { }
        @Override public void start(CoreMeasurementData measurementData) { }
        @Override public VitalSignsResults stop(EnabledVitalSigns enabledVitalSigns) { return null; }
        @Override public void terminateCore() { }
        @Override public void terminate() { }
    }

    /**
     * Adds every event the tests assert on to the queue; the callbacks with empty bodies are
     * ignored.
     */
    private final SDKProcessorListener listener = new SDKProcessorListener() {
        @Override
        public void onLicenseError(ErrorData errorData) {
            events.add(errorData);
        }

        @Override
        public void onLicenseResult(LicenseResult licenseResult) {
            events.add(licenseResult);
        }

        @Override
        public void onProcessorVitalSign(VitalSign vitalSign) {
            events.add(vitalSign);
        }

        @Override
        public void onProcessorFinalResults(VitalSignsResults vitalSignsResults) {
            events.add(vitalSignsResults);
        }

        @Override
        public void onProcessorSNR(SNRData snrData) {
        }

        @Override
        public void onProcessorPAI(PAIData paiData) {
        }

        @Override
        public void onProcessorAmbience(AmbienceData ambienceData) {
        }

        @Override
        public void onProcessorWarning(WarningData warningData) {
            events.add(warningData);
        }

        @Override
        public void onProcessorError(ErrorData errorData) {
            events.add(errorData);
        }
    };
}
