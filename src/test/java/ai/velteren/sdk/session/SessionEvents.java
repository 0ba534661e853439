/*
 * Records what a session publishes to its listeners so that tests can wait on it, and bundles the
 * waiting and reflection helpers those tests share. Callbacks arrive on the session's own threads
 * and go into thread-safe collections. One-off events go into a queue that next() drains by type,
 * and errors, states, live pulse and SNR values go into lists that poll() and error() watch.
 * Static helpers reach into session internals by reflection: one replaces the SDKProcessor's
 * listener with a proxy, and another holds the session's lock so that a test can act between
 * start() and the posted start task. Waits check every 20 ms and give up after 10 s, or after 60 s
 * in next().
 */
package ai.velteren.sdk.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.SessionEnabledVitalSigns;
import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.alerts.WarningData;
import ai.velteren.sdk.api.license.LicenseInfo;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDeviceInfo;
import ai.velteren.sdk.api.session.Session;
import ai.velteren.sdk.api.session.SessionInfoListener;
import ai.velteren.sdk.api.session.SessionState;
import ai.velteren.sdk.api.session.ppg_device.PPGDeviceInfoListener;
import ai.velteren.sdk.api.vital_signs.VitalSign;
import ai.velteren.sdk.api.vital_signs.VitalSignsListener;
import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.internal.MeasurementInfo;
import ai.velteren.sdk.processing.AmbienceData;
import ai.velteren.sdk.processing.PAIData;
import ai.velteren.sdk.processing.SDKProcessor;
import ai.velteren.sdk.processing.SDKProcessorListener;
import ai.velteren.sdk.processing.SNRData;

import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What a session's listeners get: errors, licence info, enabled vital signs, final results, PPG
 * device info and battery levels (Integer) in one queue; all errors, states, live pulse values, SNR
 * values and the last measurement info besides.
 */
public class SessionEvents implements SessionInfoListener, VitalSignsListener, DevelopmentListener, PPGDeviceInfoListener {
    /**
     * Shared by every callback thread and the test thread; a ConcurrentLinkedQueue's iterator does
     * not throw when publishers add while next() or holds() walks it.
     */
    private final Queue<Object> events = new ConcurrentLinkedQueue<>();
    /**
     * Copy-on-write lists let tests stream or index them while callbacks keep appending.
     */
    final List<ErrorData> errors = new CopyOnWriteArrayList<>();
    public final List<SessionState> states = new CopyOnWriteArrayList<>();
    final List<Object> livePulse = new CopyOnWriteArrayList<>();
    final List<Double> snr = new CopyOnWriteArrayList<>();
    /**
     * Only the latest MeasurementInfo is kept, and volatile makes a callback thread's write
     * visible to the test thread.
     */
    volatile MeasurementInfo measurementInfo;

    /**
     * The first queued event of the type; events of other types stay, as publishers run on threads
     * of their own.
     */
    <T> T next(Class<T> type) throws InterruptedException {
        return next(events, type);
    }

    /** The first event of the type that the queue gets within 60 s, taken from it. */
    public static <T> T next(Queue<Object> events, Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            for (Object event : events)
                if (type.isInstance(event) && events.remove(event)) return type.cast(event);
            Thread.sleep(20);
        }
        // Failing with AssertionError rather than returning null makes a missing event fail the
        // test and name the type.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Whether an error of that code ("DOMAIN CODE") comes within 10 s. */
    public boolean error(String code) throws InterruptedException {
        // This reads the errors list rather than the queue, so an error still counts after
        // next(ErrorData.class) has taken it from the queue.
        return poll(() -> errors.stream().anyMatch(error -> code(error).equals(code)));
    }

    /** Whether an event of the type is queued. */
    boolean holds(Class<?> type) {
        // This neither waits nor removes anything, so it only sees what has already arrived.
        return events.stream().anyMatch(type::isInstance);
    }

    static String code(ErrorData error) {
        // Joins the two parts with one space, so domain 2 and code 5 give "2 5"; refusal() uses
        // the same form, so a thrown code and a published code compare as equal strings.
        return error.getDomain() + " " + error.getCode();
    }

    static String refusal(ThrowingRunnable action) {
        // assertThrows fails the test when the action returns normally or throws any other type.
        HealthMonitorException e = assertThrows(HealthMonitorException.class, action);
        return e.getDomain() + " " + e.getErrorCode();
    }

    /** A 60 s frames file for the camera host: 30 fps, the face area's green beating at the pulse. */
    public static File frames(TemporaryFolder folder, double pulse) throws IOException {
        StringBuilder frames = new StringBuilder();
        // 1800 lines at 30 fps are 60 s. The pulse is in beats per minute and i / 30 is the
        // frame's time in seconds, so pulse 72 beats at 1.2 Hz, one beat every 25 frames, with
        // green between 108 and 132 while red stays 190 and blue 110.
        for (int i = 0; i < 1800; i++)
            frames.append("190 ").append(Math.round(120 + 12 * Math.sin(2 * Math.PI * pulse / 60 * i / 30))).append(" 110\n");
        // TemporaryFolder.newFile throws when the name already exists, so this works once per
        // folder.
        File file = folder.newFile("frames.txt");
        Files.writeString(file.toPath(), frames);
        return file;
    }

    /**
     * Begins the session's measurements behind the licence check, which the licence stand-in never
     * passes: the processor's licence errors are kept from the session, and all else reaches it.
     */
    public static Session behindTheLicenceCheck(Session session) throws ReflectiveOperationException {
        // Walks up to Object because the SDKProcessor field may be declared on a superclass, and
        // every field of that type gets its own proxy.
        for (Class<?> type = session.getClass(); type != Object.class; type = type.getSuperclass())
            for (Field field : type.getDeclaredFields())
                if (field.getType() == SDKProcessor.class) {
                    field.setAccessible(true);
                    ((SDKProcessor) field.get(session)).setListener((SDKProcessorListener) Proxy.newProxyInstance(
                            SDKProcessorListener.class.getClassLoader(), new Class<?>[]{SDKProcessorListener.class},
                            (proxy, method, args) -> method.getName().equals("onLicenseError") ? null : call(method, session, args)));
                }
        return session;
    }

    /**
     * Starts a measurement of 20 s and runs the action before the posted start task runs: the task
     * waits for the session's measurement lock, which this holds meanwhile.
     */
    static void beforeTheStartTask(Session session, ThrowingRunnable action) throws Throwable {
        // A VitalSignsSession locks on its own processingLock and any other session on
        // BaseSession's measurementLock; getDeclaredField throws NoSuchFieldException when the
        // field is missing.
        Field field = session instanceof VitalSignsSession
                ? VitalSignsSession.class.getDeclaredField("processingLock") : BaseSession.class.getDeclaredField("measurementLock");
        field.setAccessible(true);
        // While this thread holds the monitor, the start task blocks on it, so the action runs
        // after start() returns but before that task does anything.
        synchronized (field.get(session)) {
            session.start(20);
            action.run();
        }
    }

    /**
     * A stop (by the action) before the start task runs returns the session to READY with nothing
     * started; then a terminate before the next start task runs leaves that task unharmed.
     */
    void stopAndTerminateBeforeTheStartTask(Session session, ThrowingRunnable stop) throws Throwable {
        beforeTheStartTask(session, stop);
        // The lambda indexes the last state, so at least one state change must already have been
        // recorded, or get(-1) throws.
        assertTrue(poll(() -> states.get(states.size() - 1) == SessionState.READY));
        // Needs at least four recorded states; only the last four are compared, so earlier states
        // from the session's setup do not matter.
        assertEquals(List.of(SessionState.READY, SessionState.STARTING, SessionState.STOPPING, SessionState.READY),
                states.subList(states.size() - 4, states.size()));

        // A second start, ended by terminate instead of stop, must leave no uncaught throwable on
        // any thread while the start_thread threads finish.
        assertEquals(List.of(), uncaught("start_thread", () -> beforeTheStartTask(session, session::terminate)));
        assertEquals(SessionState.TERMINATED, session.getState());
    }

    /** What threads throw uncaught while the action runs and the threads of that name end. */
    static List<Throwable> uncaught(String name, ThrowingRunnable action) throws Throwable {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // This replaces the JVM-wide default handler, so it collects from every thread without a
        // handler of its own, not just from the named threads.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            action.run();
            // The assertion sits inside the try so that a failure still restores the previous
            // handler in finally.
            assertTrue(ended(name));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        return thrown;
    }

    /** Whether the threads of that name end within 10 s. */
    static boolean ended(String name) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals(name)) thread.join(10_000);
        // A fresh snapshot is taken here, so a thread of that name started during the joins also
        // counts as not ended.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals(name));
    }

    /** Calls the method, throwing what it throws. */
    static Object call(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwrapping makes the proxy rethrow the listener's own exception; a checked one that
            // the interface method does not declare still reaches the caller wrapped by Proxy in
            // UndeclaredThrowableException.
            throw e.getCause();
        }
    }

    /** Terminates the session, if any, and waits for TERMINATED. */
    public static void end(Session session) throws InterruptedException {
        // A null session is allowed so that teardown can run after a setup that failed before
        // creating one.
        if (session == null) return;
        session.terminate();
        assertTrue(waitFor(session, SessionState.TERMINATED));
    }

    public static boolean waitFor(Session session, SessionState state) throws InterruptedException {
        return poll(() -> session.getState() == state);
    }

    public static boolean poll(BooleanSupplier condition) throws InterruptedException {
        return poll(condition, 10);
    }

    static boolean poll(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Multiplying by 1000L makes the product long, so large second counts cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // Checking once more after the deadline counts a condition that turned true during the
        // last sleep; a timeout returns false instead of failing, leaving the assertion to the
        // caller.
        return condition.getAsBoolean();
    }

    @Override
    public void onError(ErrorData errorData) {
        errors.add(errorData);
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

    @Override
    public void onFinalResults(VitalSignsResults vitalSignsResults) {
        events.add(vitalSignsResults);
    }

    @Override
    public void onPPGDeviceInfo(PPGDeviceInfo ppgDeviceInfo) {
        events.add(ppgDeviceInfo);
    }

    @Override
    public void onPPGDeviceBatteryLevel(int batteryLevel) {
        events.add(batteryLevel);
    }

    @Override
    public void onSessionStateChange(SessionState sessionState) {
        states.add(sessionState);
    }

    @Override
    public void onVitalSign(VitalSign vitalSign) {
        // Vital signs of other types are dropped, and the value is kept as whatever object
        // getValue() returns.
        if (vitalSign.getType() == 1) livePulse.add(vitalSign.getValue());
    }

    @Override
    public void onSNRData(SNRData snrData) {
        snr.add(snrData.getValue());
    }

    @Override
    public void onMeasurementInfo(MeasurementInfo measurementInfo) {
        // Each call overwrites the previous info rather than collecting it.
        this.measurementInfo = measurementInfo;
    }

    /**
     * Warnings, PAI and ambience data are dropped, so neither next() nor holds() can ever see
     * them.
     */
    @Override
    public void onWarning(WarningData warningData) {
    }

    @Override
    public void onPAIData(PAIData paiData) {
    }

    @Override
    public void onAmbienceData(AmbienceData ambienceData) {
    }
}
