package ai.velteren.sdk.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.SessionEnabledVitalSigns;
import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.alerts.WarningData;
import ai.velteren.sdk.api.images.ImageData;
import ai.velteren.sdk.api.license.LicenseActivationInfo;
import ai.velteren.sdk.api.license.LicenseDetails;
import ai.velteren.sdk.api.license.LicenseInfo;
import ai.velteren.sdk.api.license.LicenseOfflineMeasurements;
import ai.velteren.sdk.api.session.Session;
import ai.velteren.sdk.api.session.SessionInfoListener;
import ai.velteren.sdk.api.session.SessionState;
import ai.velteren.sdk.api.session.demographics.SubjectDemographic;
import ai.velteren.sdk.api.vital_signs.VitalSign;
import ai.velteren.sdk.api.vital_signs.VitalSignsListener;
import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.license.LicenseResult;
import ai.velteren.sdk.processing.SDKProcessorListener;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import host.CameraHost;

@RunWith(RobolectricTestRunner.class)
public class FaceSessionTest {
    private static final String KEY = "AAAAAA-BBBBBB-CCCCCC-DDDDDD-EEEEEE-FFFFFF";
    private static final int PULSE = 84;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /** Everything the listeners get but images and live vital signs. */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final List<Integer> livePulse = new CopyOnWriteArrayList<>();
    private final AtomicReference<ImageData> imageWithROI = new AtomicReference<>();
    private CameraHost camera;
    private Session session;

    @Before
    public void setUp() throws IOException {
        // 30 fps; the face area's green beats at PULSE; 5 s (a whole number of beats), repeated.
        StringBuilder frames = new StringBuilder();
        for (int i = 0; i < 150; i++)
            frames.append("190 ").append(Math.round(120 + 12 * Math.sin(2 * Math.PI * PULSE / 60.0 * i / 30))).append(" 110\n");
        File file = folder.newFile("frames.txt");
        Files.writeString(file.toPath(), frames);
        camera = new CameraHost(app, file);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (session != null) {
            session.terminate();
            assertTrue(waitFor(SessionState.TERMINATED));
        }
        camera.close();
    }

    @Test
    public void measurementEndsInReadyWithTheFramesPulse() throws Exception {
        session = build(new FaceSessionBuilder(app));
        // The licence stand-in refuses; the default guidance does not enforce the licence.
        ErrorData licenceError = next(ErrorData.class);
        assertEquals("LICENSE", licenceError.getDomain());
        assertTrue(waitFor(SessionState.READY));

        session.start(20);
        VitalSignsResults results = next(VitalSignsResults.class);

        assertEquals(SessionState.READY, session.getState());
        assertEquals(PULSE, (Integer) results.getResult(1).getValue(), 3);
        assertFalse(livePulse.isEmpty());
        assertEquals(PULSE, livePulse.get(livePulse.size() - 1), 3);
        ImageData image = imageWithROI.get();
        assertNotNull(image);
        assertTrue(new Rect(0, 0, image.getImage().getWidth(), image.getImage().getHeight()).contains(image.getROI()));
    }

    @Test
    public void buildRefusesBadKeyDemographicOutOfRangeAndASecondLiveSession() {
        assertEquals("INITIALIZATION 7005", refusal(() -> build(new FaceSessionBuilder(app), "AAAAAA-BBBBBB-CCCCCC")));
        assertEquals("INITIALIZATION 7007", refusal(() -> build(new FaceSessionBuilder(app).withSubjectDemographic(new SubjectDemographic(SubjectDemographic.Sex.FEMALE, 30.0, 39.0)))));
        assertEquals("INITIALIZATION 7008", refusal(() -> build(new FaceSessionBuilder(app).withSubjectDemographic(new SubjectDemographic(SubjectDemographic.Sex.MALE, 17.0, 70.0)))));

        session = build(new FaceSessionBuilder(app));
        assertEquals("INITIALIZATION 7009", refusal(() -> build(new FaceSessionBuilder(app))));
    }

    @Test
    public void startAndStopAreRefusedOutsideTheirStatesAndTimes() throws Exception {
        session = build(new FaceSessionBuilder(app));
        assertTrue(waitFor(SessionState.READY));

        assertEquals("SESSION 6005", refusal(session::stop));
        assertEquals("INITIALIZATION 7002", refusal(() -> session.start(19)));
        assertEquals("INITIALIZATION 7002", refusal(() -> session.start(181)));

        session.start(20);
        assertTrue(waitFor(SessionState.PROCESSING));
        assertEquals("SESSION 6004", refusal(() -> session.start(20)));
        session.stop();
        assertTrue(waitFor(SessionState.READY));
    }

    @Test
    public void startIsRefusedOnLowBatteryAndInPowerSave() throws Exception {
        session = build(new FaceSessionBuilder(app));
        assertTrue(waitFor(SessionState.READY));
        try {
            battery(10);
            assertEquals("DEVICE 14", refusal(() -> session.start(20)));

            battery(100);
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

        LicenseInfo info = next(LicenseInfo.class);
        assertEquals("activation-7", info.getLicenseActivationInfo().getActivationId());
        assertEquals(4, info.getLicenseOfflineMeasurements().getRemainingMeasurements());
        SessionEnabledVitalSigns enabled = next(SessionEnabledVitalSigns.class);
        assertTrue(enabled.isEnabled(32));
        assertTrue(enabled.isMeasurementEnabled(2));
        assertFalse(enabled.isEnabled(2));
    }

    private Session build(FaceSessionBuilder builder) {
        return build(builder, KEY);
    }

    private Session build(FaceSessionBuilder builder, String key) {
        return builder.withSessionInfoListener(sessionInfoListener)
                .withVitalSignsListener(vitalSignsListener)
                .withImageListener(image -> {
                    if (image.getROI() != null) imageWithROI.set(image);
                })
                .build(new LicenseDetails(key));
    }

    private void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String refusal(ThrowingRunnable action) {
        HealthMonitorException e = assertThrows(HealthMonitorException.class, action);
        return e.getDomain() + " " + e.getErrorCode();
    }

    private <T> T next(Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 45_000;
        for (Object event; (event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
            if (type.isInstance(event)) return type.cast(event);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private boolean waitFor(SessionState state) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (session.getState() != state && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return session.getState() == state;
    }

    private final SessionInfoListener sessionInfoListener = new SessionInfoListener() {
        @Override
        public void onSessionStateChange(SessionState sessionState) {
        }

        @Override
        public void onWarning(WarningData warningData) {
        }

        @Override
        public void onError(ErrorData errorData) {
            events.add(errorData);
        }

        @Override
        public void onLicenseInfo(LicenseInfo licenseInfo) {
            events.add(licenseInfo);
        }

        @Override
        public void onEnabledVitalSigns(SessionEnabledVitalSigns enabledVitalSigns) {
            events.add(enabledVitalSigns);
        }
    };

    private final VitalSignsListener vitalSignsListener = new VitalSignsListener() {
        @Override
        public void onVitalSign(VitalSign vitalSign) {
            if (vitalSign.getType() == 1) livePulse.add((Integer) vitalSign.getValue());
        }

        @Override
        public void onFinalResults(VitalSignsResults vitalSignsResults) {
            events.add(vitalSignsResults);
        }
    };
}
