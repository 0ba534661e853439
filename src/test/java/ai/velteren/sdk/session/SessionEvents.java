package ai.velteren.sdk.session;

import ai.velteren.sdk.api.SessionEnabledVitalSigns;
import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.alerts.WarningData;
import ai.velteren.sdk.api.license.LicenseInfo;
import ai.velteren.sdk.api.session.Session;
import ai.velteren.sdk.api.session.SessionInfoListener;
import ai.velteren.sdk.api.session.SessionState;
import ai.velteren.sdk.api.vital_signs.VitalSign;
import ai.velteren.sdk.api.vital_signs.VitalSignsListener;
import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.internal.MeasurementInfo;
import ai.velteren.sdk.processing.AmbienceData;
import ai.velteren.sdk.processing.PAIData;
import ai.velteren.sdk.processing.SNRData;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What a session's listeners get: errors, enabled vital signs and final results in one queue, in
 * order; all errors, SNR values and the last measurement info besides.
 */
class SessionEvents implements SessionInfoListener, VitalSignsListener, DevelopmentListener {
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    final List<ErrorData> errors = new CopyOnWriteArrayList<>();
    final List<Double> snr = new CopyOnWriteArrayList<>();
    volatile MeasurementInfo measurementInfo;

    /**
     * The next queued event of the type; events of other types before it are dropped.
     */
    <T> T next(Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        for (Object event; (event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
            if (type.isInstance(event)) return type.cast(event);
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String code(ErrorData error) {
        return error.getDomain() + " " + error.getCode();
    }

    static boolean waitFor(Session session, SessionState state) throws InterruptedException {
        return poll(() -> session.getState() == state);
    }

    static boolean poll(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return condition.getAsBoolean();
    }

    @Override
    public void onError(ErrorData errorData) {
        errors.add(errorData);
        events.add(errorData);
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
    public void onSNRData(SNRData snrData) {
        snr.add(snrData.getValue());
    }

    @Override
    public void onMeasurementInfo(MeasurementInfo measurementInfo) {
        this.measurementInfo = measurementInfo;
    }

    @Override
    public void onSessionStateChange(SessionState sessionState) {
    }

    @Override
    public void onWarning(WarningData warningData) {
    }

    @Override
    public void onLicenseInfo(LicenseInfo licenseInfo) {
    }

    @Override
    public void onVitalSign(VitalSign vitalSign) {
    }

    @Override
    public void onPAIData(PAIData paiData) {
    }

    @Override
    public void onAmbienceData(AmbienceData ambienceData) {
    }
}
