/*
 * Tests a face session in development mode, which the "velteren.dev_mode" system property switches
 * on, with CameraHost supplying frames whose pulse is PULSE. build turns on the logging options
 * and registers one SessionEvents as session info, vital signs and development listener, while the
 * image listener keeps the latest diagnostics JSON. The tests check the measurement folder's logs
 * and their export to Downloads, and what a measurement error does with ignoreMeasurementErrors on
 * and off. They also check the recorder's refusal of a second measurement in the same second, and
 * a finger session's torch. tearDown ends the session, closes the camera and clears the property
 * even if those steps throw.
 */
package ai.velteren.sdk.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ai.velteren.sdk.session.SessionEvents.behindTheLicenceCheck;
import static ai.velteren.sdk.session.SessionEvents.end;
import static ai.velteren.sdk.session.SessionEvents.poll;
import static ai.velteren.sdk.session.SessionEvents.waitFor;
import static org.robolectric.Shadows.shadowOf;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.license.LicenseDetails;
import ai.velteren.sdk.api.session.Session;
import ai.velteren.sdk.api.session.SessionState;
import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.internal.MeasurementFolder;
import ai.velteren.sdk.processing.SDKProcessorListener;

import android.app.Application;
import android.os.BatteryManager;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBatteryManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import host.CameraHost;
import host.DownloadsHost;

@RunWith(RobolectricTestRunner.class)
public class DevelopmentSessionTest {
    private static final String KEY = "AAAAAA-BBBBBB-CCCCCC-DDDDDD-EEEEEE-FFFFFF";
    private static final int PULSE = 90;
    /**
     * The core stand-in computes no measurement errors, so one is handed to the session as the
     * processor hands a core error code below 30000.
     */
    private static final ErrorData MEASUREMENT_ERROR = new ErrorData("MEASUREMENT", 3001);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionEvents events = new SessionEvents();
    /**
     * Atomic because the image listener sets it while the test thread reads it.
     */
    private final AtomicReference<JSONObject> diagnostics = new AtomicReference<>();
    private CameraHost camera;
    private Session session;

    @Before
    public void setUp() throws IOException {
        // Set before the camera and any session exist, and cleared in tearDown's finally so later
        // tests run without it.
        System.setProperty("velteren.dev_mode", "true");
        camera = new CameraHost(app, SessionEvents.frames(folder, PULSE));
    }

    @After
    public void tearDown() throws InterruptedException {
        try {
            end(session);
            camera.close();
        } finally {
            System.clearProperty("velteren.dev_mode");
        }
    }

    @Test
    public void measurementWritesItsFolderAndDevelopmentDataExportsTheLogsAndDropsMeasurementErrors() throws Exception {
        // A temporary folder registered as device storage; the exported logs land under its
        // Downloads directory.
        File storage = folder.newFolder("storage");
        DownloadsHost.register(app, storage);
        ShadowBatteryManager battery = shadowOf(app.getSystemService(BatteryManager.class));
        // These values must reappear in the device runtime log's first sample.
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77);
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -250000);
        // ignoreMeasurementErrors and publicLogs are both on.
        session = behindTheLicenceCheck(build(true, true));
        assertTrue(waitFor(session, SessionState.READY));

        session.start(21);
        assertTrue(waitFor(session, SessionState.PROCESSING));
        ((SDKProcessorListener) session).onProcessorError(MEASUREMENT_ERROR);
        assertEquals(SessionState.PROCESSING, session.getState());
        // Blocks until the 21 s measurement delivers its final results.
        VitalSignsResults results = events.next(VitalSignsResults.class);
        int pulse = (Integer) results.getResult(1).getValue();
        assertEquals(PULSE, pulse, 3);
        assertTrue(events.errors.stream().noneMatch(error -> error.getDomain().equals("MEASUREMENT")));

        assertFalse(events.snr.isEmpty());
        // The image listener saw at least one frame whose diagnostics hold imageRgb and timestamp.
        assertTrue(diagnostics.get().has("imageRgb"));
        assertTrue(diagnostics.get().has("timestamp"));
        MeasurementFolder measurementFolder = events.measurementInfo.getMeasurementFolder();
        File measurement = new File(measurementFolder.getFullPath());
        // The copy is expected under the registered storage's Downloads directory, with the
        // measurement folder's own name.
        File download = new File(storage, Environment.DIRECTORY_DOWNLOADS + File.separator + measurementFolder.getMeasurementFolderName());
        // The logs are written and then exported while the final results are dispatched.
        assertTrue(poll(() -> sameFiles(measurement, download)));
        List<String> vitalSigns = lines(measurement, "VitalSignsLog_");
        assertTrue(vitalSigns.get(0).startsWith("Index,Time,PulseRate,"));
        // Column 2 of the last row, PulseRate by the header, must equal the final result's pulse.
        assertEquals(pulse, Integer.parseInt(vitalSigns.get(vitalSigns.size() - 1).split(",")[2]));
        // RR intervals are kept from 50 s of measurement on.
        assertEquals(List.of("Index,Timestamp,Interval"), lines(measurement, "RRILog_"));
        List<String> deviceRuntime = lines(measurement, "DeviceRuntimeLog_");
        assertEquals("Index,Time,BatteryLevel,BatteryCurrentNow,Charging", deviceRuntime.get(0));
        assertTrue(deviceRuntime.size() > 10); // a sample a second
        // The first sample after the header ends with the battery values set above and 0 in the
        // Charging column.
        assertTrue(deviceRuntime.get(1).endsWith(",77,-250000,0"));
    }

    /**
     * Each start names its measurement folder after its second; should the second start land in the
     * next second, it is stopped the same way and started again.
     */
    @Test
    public void measurementErrorStopsTheMeasurementAndAStartInTheSameSecondIsRecorder5001() throws Exception {
        // Both options are off, so measurement errors stop the measurement and reach the listener.
        session = behindTheLicenceCheck(build(false, false));
        assertTrue(waitFor(session, SessionState.READY));

        session.start(60);
        HealthMonitorException refused = null;
        // Allows up to three stop-and-restart rounds. Each accepted restart returns null and waits
        // for PROCESSING again; if all three restarts each land in a new second, refused stays
        // null and the assertion below fails.
        for (int i = 0; i < 3 && refused == null; i++) {
            assertTrue(waitFor(session, SessionState.PROCESSING));
            ((SDKProcessorListener) session).onProcessorError(MEASUREMENT_ERROR);
            // Not ignored here, the error reaches the listener and returns the session to READY.
            assertTrue(events.error("MEASUREMENT 3001"));
            assertTrue(waitFor(session, SessionState.READY));
            refused = start(60);
        }
        assertNotNull(refused);
        // The refusal comes from the recorder, not from the session's own checks.
        assertEquals("RECORDER 5001", refused.getDomain() + " " + refused.getErrorCode());
    }

    /**
     * A finger session's torch in development mode: switched while READY; while measuring (torch
     * on), a stopTorch changes nothing. Behind the licence check, unenforced.
     */
    @Test
    public void developmentTorchIsSwitchedWhileReadyOnly() throws Exception {
        FingerSessionBuilder builder = new FingerSessionBuilder(app);
        // Set on the field directly; the builder chain below leaves it alone.
        builder.strictMeasurementGuidance = false;
        DeveloperSession developer = (DeveloperSession) behindTheLicenceCheck(builder.withSessionInfoListener(events).build(new LicenseDetails(KEY)));
        session = developer;
        assertTrue(waitFor(session, SessionState.READY));

        // While READY the torch follows each call.
        developer.startTorch();
        assertTrue(poll(camera::torch));
        developer.stopTorch();
        assertTrue(poll(() -> !camera.torch()));

        session.start(20);
        assertTrue(waitFor(session, SessionState.PROCESSING));
        // Measuring turns the torch on by itself.
        assertTrue(poll(camera::torch));
        developer.stopTorch();
        // During the short one-second wait the torch must stay on, and the measurement must go on.
        assertFalse(SessionEvents.poll(() -> !camera.torch(), 1));
        assertEquals(SessionState.PROCESSING, session.getState());
    }

    /**
     * Returns the refusal instead of throwing it, so the loop above can keep trying; null means
     * the start was accepted.
     */
    private HealthMonitorException start(long seconds) {
        try {
            session.start(seconds);
            return null;
        } catch (HealthMonitorException e) {
            return e;
        }
    }

    private Session build(boolean ignoreMeasurementErrors, boolean publicLogs) {
        Map<String, Object> options = new HashMap<>();
        options.put("logging", true);
        options.put("logVitalSigns", true);
        options.put("logDeviceRuntime", true);
        options.put("publicLogs", publicLogs);
        options.put("ignoreMeasurementErrors", ignoreMeasurementErrors);
        options.put("developmentListener", events);
        return new FaceSessionBuilder(app)
                .withSessionInfoListener(events)
                .withVitalSignsListener(events)
                .withImageListener(image -> {
                    // Frames without diagnostics leave the last JSON in place.
                    if (image.getDiagnosticsJson() != null) diagnostics.set(image.getDiagnosticsJson());
                })
                .withOptions(options)
                .build(new LicenseDetails(KEY));
    }

    private static boolean sameFiles(File from, File to) {
        String[] names = from.list(), copies = to.list();
        // Missing folders and an empty source count as not yet exported, so a poll waiting on this
        // keeps trying.
        if (names == null || copies == null || names.length == 0) return false;
        Arrays.sort(names);
        Arrays.sort(copies);
        // Both listings are sorted first, since list() gives them in no set order.
        if (!Arrays.equals(names, copies)) return false;
        try {
            for (String name : names)
                if (Files.mismatch(new File(from, name).toPath(), new File(to, name).toPath()) != -1) return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    private static List<String> lines(File folder, String prefix) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix));
        // Exactly one file must match each prefix; the prefix labels the failure.
        assertEquals(prefix, 1, files.length);
        return Files.readAllLines(files[0].toPath());
    }
}
