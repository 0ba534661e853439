/*
 * Runs camera frames and sensor samples through an SDKDriver on one worker thread, while a second
 * thread turns the driver's polled messages into listener callbacks and a LicenseThread relays
 * license messages. Callers hand work over through a one-slot request queue. A frame caller then
 * blocks on its own result queue until the worker answers, while sensor calls return once queued.
 * startMeasuring starts the driver and the message thread and sets PROCESSING; stop asks the
 * driver for final results for the vital signs measured long enough and sets IDLE, which ends the
 * message loop. terminate stops, posts an exit request and joins the threads before the driver is
 * torn down.
 */
package ai.velteren.sdk.processing;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.alerts.WarningData;
import ai.velteren.sdk.api.license.LicenseActivationInfo;
import ai.velteren.sdk.api.license.LicenseOfflineMeasurements;
import ai.velteren.sdk.api.vital_signs.VitalSign;
import ai.velteren.sdk.api.vital_signs.VitalSignTypes;
import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignOxygenSaturation;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignPulseRate;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignRespirationRate;
import ai.velteren.sdk.frames.BitmapImageData;
import ai.velteren.sdk.internal.MeasurementFolder;
import ai.velteren.sdk.license.LicenseMessage;
import ai.velteren.sdk.license.LicenseResult;
import ai.velteren.sdk.license.LicenseTokenData;
import ai.velteren.sdk.ppg_data.AccelerometerData;
import ai.velteren.sdk.ppg_data.GyroscopeData;
import ai.velteren.sdk.ppg_data.PPGData;
import ai.velteren.sdk.session.EnabledVitalSigns;
import ai.velteren.sdk.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class DefaultSDKProcessor implements SDKProcessor {

    /**
     * Read into a local before each callback, so the null check and the call use the same
     * reference even if setListener or terminate swaps it meanwhile.
     */
    private SDKProcessorListener listener;
    /**
     * Guards state; stop also holds it to check and change state in one step.
     */
    private final Object stateLock = new Object();

    // Measurement parameters
    private final ResultsTimeThresholds thresholds;
    /**
     * Wall-clock milliseconds. startMeasuring sets startTime and stop sets stopTime, and their
     * difference decides which vital signs count as measured.
     */
    private long startTime;
    private long stopTime;
    /**
     * Vital signs requested by startMeasuring; computeEnabledVitalSigns narrows this set by
     * elapsed time when stop runs.
     */
    private EnabledVitalSigns enabledVitalSigns;

    private final SDKDriver driver;

    /**
     * Started once in the constructor and ended only by the exit request that terminate posts.
     */
    private Thread processingThread;
    /**
     * Replaced by each startMeasuring, so joinThreads waits only for the latest message loop.
     */
    private Thread measuringThread;
    /**
     * Created in the constructor but started only by startLicense; joining a thread that never
     * started returns at once.
     */
    private final LicenseThread licenseThread;

    /**
     * Capacity one: at most one request waits, and put blocks every producer until the worker
     * takes it, so callers move at the driver's pace.
     */
    private final BlockingQueue<ProcessRequest> requestQueue = new ArrayBlockingQueue<>(1);

    /**
     * Handed back in place of a frame's result when the driver fails on it, as a blocking queue
     * takes no null; process(BitmapImageData) returns null for it.
     */
    private static final CoreProcessResult NO_RESULT = new CoreProcessResult(null, 0, null, null, null);

    /**
     * Starts as INITIALIZING, so stop does nothing before the first startMeasuring.
     */
    private DriverState state = DriverState.INITIALIZING;

    /**
     * The worker starts here, so requests can be queued before startMeasuring, while the license
     * thread waits for startLicense.
     */
    DefaultSDKProcessor(SDKDriver driver, ResultsTimeThresholds thresholds) {
        licenseThread = new LicenseThread(this);
        this.driver = driver;
        this.thresholds = thresholds;
        startProcessingThread();
    }

    /**
     * The exit request queues behind any pending request, so that request is still handled before
     * the loop ends. An interrupt while waiting does not keep it from being queued; the interrupt is
     * restored afterwards.
     */
    private void postExitSignal() {
        boolean interrupted = false;
        while (true) {
            try {
                requestQueue.put(new ProcessRequest(true));
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    private void dispatchVitalSign(VitalSign vs) {
        SDKProcessorListener listener = this.listener;
        if (listener != null) listener.onProcessorVitalSign(vs);
    }

    /**
     * Null means the message carried no code. Codes below 30000 are reported in the MEASUREMENT
     * domain and all others as INTERNAL: 29999 gives MEASUREMENT, 30000 gives INTERNAL.
     */
    private void dispatchError(Integer error) {
        if (error == null) {
            return;
        }
        String domain = "INTERNAL";
        if (error < 30000) {
            domain = "MEASUREMENT";
        }
        ErrorData errorData = new ErrorData(domain, error);

        SDKProcessorListener listener = this.listener;
        if (listener != null) listener.onProcessorError(errorData);
    }

    /**
     * Follows the same null and domain rule as dispatchError and reports through
     * onProcessorWarning.
     */
    private void dispatchWarning(Integer warning) {
        if (warning == null) {
            return;
        }
        String domain = "INTERNAL";
        if (warning < 30000) {
            domain = "MEASUREMENT";
        }
        WarningData warningData = new WarningData(domain, warning);

        SDKProcessorListener listener = this.listener;
        if (listener != null) listener.onProcessorWarning(warningData);
    }

    /**
     * Handles requests one at a time, so within this class the driver's process methods run only
     * on this thread. A frame request is answered with the driver's result, or with NO_RESULT
     * after a HealthMonitorException, so the caller blocked in process(BitmapImageData) wakes
     * either way. Sensor requests get no answer, and only an exit request ends the loop.
     */
    private void processLoop() {
        while (true) {
            try {
                ProcessRequest req = requestQueue.take();
                if (req.isExit()) {
                    break;
                }

                if (req.getImageData() != null) {
                    try {
                        CoreProcessResult res = driver.process(req.getImageData());
                        req.resultQueue.put(res);
                    } catch (HealthMonitorException e) {
                        SDKProcessorListener listener = this.listener;
                        if (listener != null) {
                            listener.onProcessorError(
                                new ErrorData(e.getDomain(), e.getErrorCode())
                            );
                        }
                        req.resultQueue.put(NO_RESULT);
                    }
                } else if (req.getPpgData() != null) {
                    try {
                        driver.process(req.getPpgData());
                    } catch (HealthMonitorException e) {
                        SDKProcessorListener listener = this.listener;
                        if (listener != null) {
                            listener.onProcessorError(
                                new ErrorData(e.getDomain(), e.getErrorCode())
                            );
                        }
                    }
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Polls the driver until stop sets IDLE or a DONE message arrives, and a null poll just polls
     * again. Rate, SNR, PAI and ambience values arrive as Double, errors and warnings as Integer,
     * and types not listed are ignored.
     */
    private void messageLoop() {
        while (getState() != DriverState.IDLE) {
            CoreMessage message = driver.pollMessage();
            if (message == null) {
                continue;
            }

            VitalSign vs = null;
            switch (message.getType()) {
                case CoreMessage.MESSAGE_HEART_RATE: // pulse rate update
                    vs = new VitalSignPulseRate(Utils.doubleToInteger((Double) message.getValue()));
                    break;
                case CoreMessage.MESSAGE_BREATHING_RATE: // respiration rate update
                    vs = new VitalSignRespirationRate(Utils.doubleToInteger((Double) message.getValue()));
                    break;
                case CoreMessage.MESSAGE_OXYGEN_SATURATION: // oxygen saturation update
                    vs = new VitalSignOxygenSaturation(Utils.doubleToInteger((Double) message.getValue()));
                    break;
                case CoreMessage.MESSAGE_SNR: { // SNR update
                    SDKProcessorListener listener = this.listener;
                    if (listener != null) listener.onProcessorSNR(new SNRData((Double) message.getValue()));
                    break;
                }
                case CoreMessage.MESSAGE_PAI: { // PAI result
                    SDKProcessorListener listener = this.listener;
                    if (listener != null) listener.onProcessorPAI(new PAIData((Double) message.getValue()));
                    break;
                }
                case CoreMessage.MESSAGE_AMBIENCE: { // ambience update
                    SDKProcessorListener listener = this.listener;
                    if (listener != null) listener.onProcessorAmbience(new AmbienceData((Double) message.getValue()));
                    break;
                }
                case CoreMessage.MESSAGE_ERROR: // error
                    dispatchError((Integer) message.getValue());
                    break;
                case CoreMessage.MESSAGE_WARNING: // warning
                    dispatchWarning((Integer) message.getValue());
                    break;
                // Ends the loop at once, even while the state is still PROCESSING.
                case CoreMessage.MESSAGE_DONE: // exit
                    return;
            }
            // Only the three rate cases set vs; the other cases dispatch inline.
            if (vs != null) {
                dispatchVitalSign(vs);
            }
        }
    }

    private void startProcessingThread() {
        processingThread = new Thread(this::processLoop);
        processingThread.start();
    }

    private void startMeasuringThread() {
        measuringThread = new Thread(this::messageLoop);
        measuringThread.start();
    }

    /**
     * Keeps each vital sign that was both requested and measured for at least its threshold in
     * seconds, OR-ing its type value into the mask. Example: start 10,000 ms and stop 55,800 ms
     * give 45 s, so a requested sign with threshold 45 is kept and one with threshold 46 is
     * dropped.
     */
    private EnabledVitalSigns computeEnabledVitalSigns() {
        long enabledVitalSigns = 0;

        // Divides in float, then truncates toward zero to whole seconds.
        long elapsedTimeInSeconds = (long) ((stopTime - startTime) / 1000f);

        for (int vitalSign : VitalSignTypes.all()) {
            boolean timeThresholdAccomplished = (thresholds.getThreshold(vitalSign) <= elapsedTimeInSeconds);
            if (this.enabledVitalSigns.isEnabled(vitalSign) && timeThresholdAccomplished) {
                enabledVitalSigns |= vitalSign;
            }
        }

        return new EnabledVitalSigns(enabledVitalSigns);
    }

    /**
     * Waits for the message thread, then the license thread, then the worker, which has already
     * been sent the exit request. An interrupt during any wait throws an INTERNAL
     * HealthMonitorException with a separate code for each thread, and the later joins are
     * skipped.
     */
    private void joinThreads() {
        try {
            if (measuringThread != null) {
                measuringThread.join();
            }
        } catch (InterruptedException ignored) {
            throw new HealthMonitorException("INTERNAL", 80003);
        }
        try {
            licenseThread.join();
        } catch (InterruptedException ignored) {
            throw new HealthMonitorException("INTERNAL", 80004);
        }
        try {
            if (processingThread != null) {
                processingThread.join();
            }
        } catch (InterruptedException ignored) {
            throw new HealthMonitorException("INTERNAL", 80005);
        }
    }

    /**
     * Both accessors lock stateLock, so a state set on one thread is seen by the message loop on
     * another.
     */
    protected void setState(DriverState s) {
        synchronized (stateLock) {
            state = s;
        }
    }

    protected DriverState getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    @Override
    public CoreProcessResult process(BitmapImageData data) {
        CoreProcessData cpd = new CoreProcessData(
            data.getCameraBitmap(),
            data.getProducerId(),
            data.getTimestamp(),
            data.getFrameMetadata()
        );

        // A fresh queue per call, so answers cannot cross between concurrent callers.
        BlockingQueue<CoreProcessResult> queue = new LinkedBlockingQueue<>();
        ProcessRequest req = new ProcessRequest(cpd, queue);
        try {
            requestQueue.put(req);
            CoreProcessResult result = queue.take();
            return result != NO_RESULT ? result : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return null;
    }

    @Override
    public void process(AccelerometerData[] data, String sensorId) {
        if (data == null || data.length == 0) {
            return;
        }

        CoreProcessPPGData cpd = new CoreProcessPPGData(data, sensorId);
        BlockingQueue<CoreProcessResult> queue = new LinkedBlockingQueue<>();
        ProcessRequest req = new ProcessRequest(cpd, queue);
        try {
            requestQueue.put(req);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void process(GyroscopeData[] data, String sensorId) {
        if (data == null || data.length == 0) {
            return;
        }

        CoreProcessPPGData cpd = new CoreProcessPPGData(data, sensorId);
        BlockingQueue<CoreProcessResult> queue = new LinkedBlockingQueue<>();
        ProcessRequest req = new ProcessRequest(cpd, queue);
        try {
            requestQueue.put(req);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void process(PPGData[] data, String sensorId) {
        if (data == null || data.length == 0) {
            return;
        }

        CoreProcessPPGData cpd = new CoreProcessPPGData(data, sensorId);
        BlockingQueue<CoreProcessResult> queue = new LinkedBlockingQueue<>();
        ProcessRequest req = new ProcessRequest(cpd, queue);
        try {
            requestQueue.put(req);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void setListener(SDKProcessorListener listener) {
        this.listener = listener;
    }

    @Override
    public void startLicense() {
        this.licenseThread.start();
    }

    @Override
    public void startMeasuring(MeasurementFolder measurementFolder, EnabledVitalSigns enabledVitalSigns) {
        this.stopTime = 0;
        this.enabledVitalSigns = enabledVitalSigns;
        startTime = System.currentTimeMillis();

        driver.start(
            new CoreMeasurementData(
                measurementFolder,
                startTime,
                enabledVitalSigns,
                new CoreMeasurementMetadata()
            )
        );
        setState(DriverState.PROCESSING);
        startMeasuringThread();
    }

    @Override
    public void stop() {
        // Only a running measurement stops. Repeat calls, and terminate while idle, do nothing
        // here.
        // STOPPING turns away a second stop while driver.stop runs, and the message loop keeps
        // going until IDLE below. Checked and set under one lock, so two concurrent calls cannot
        // both pass.
        synchronized (stateLock) {
            if (state != DriverState.PROCESSING) return;
            state = DriverState.STOPPING;
        }
        // Stamped before computeEnabledVitalSigns, which reads it.
        stopTime = System.currentTimeMillis();

        try {
            // A HealthMonitorException here replaces the final results with an onProcessorError;
            // either way the state reaches IDLE.
            VitalSignsResults results = driver.stop(computeEnabledVitalSigns());
            SDKProcessorListener listener = this.listener;
            if (listener != null) {
                listener.onProcessorFinalResults(results);
            }
        } catch (HealthMonitorException e) {
            SDKProcessorListener listener = this.listener;
            if (listener != null) {
                listener.onProcessorError(
                    new ErrorData(e.getDomain(), e.getErrorCode())
                );
            }
        }

        // IDLE ends messageLoop on its next state check.
        setState(DriverState.IDLE);
    }

    @Override
    public void terminate() {
        listener = null;
        stop();
        postExitSignal();
        driver.terminateCore();
        joinThreads();
        driver.terminate();
    }

    /**
     * Each constructor sets one kind of payload; processLoop tests for exit first, then the frame,
     * then sensor data. Exit requests carry no result queue.
     */
    private static class ProcessRequest {
        private final boolean exitSignal;
        private final CoreProcessData imageData;
        private final CoreProcessPPGData ppgData;
        private final BlockingQueue<CoreProcessResult> resultQueue;

        private ProcessRequest(CoreProcessData imageData, BlockingQueue<CoreProcessResult> resultQueue) {
            this.imageData = imageData;
            this.ppgData = null;
            this.resultQueue = resultQueue;
            this.exitSignal = false;
        }

        private ProcessRequest(CoreProcessPPGData ppgData, BlockingQueue<CoreProcessResult> resultQueue) {
            this.imageData = null;
            this.ppgData = ppgData;
            this.resultQueue = resultQueue;
            this.exitSignal = false;
        }

        private ProcessRequest(boolean exitSignal) {
            this.imageData = null;
            this.ppgData = null;
            this.resultQueue = null;
            this.exitSignal = exitSignal;
        }

        boolean isExit() {
            return exitSignal;
        }

        CoreProcessData getImageData() {
            return imageData;
        }

        CoreProcessPPGData getPpgData() {
            return ppgData;
        }
    }

    /**
     * Holds the processor weakly and stops when it has been collected, when the listener is null,
     * or on a type 4 message. Types 0 and 1 are reported as LICENSE errors with the Integer value,
     * type 3 carries LicenseTokenData, and other types are ignored.
     */
    private static class LicenseThread extends Thread {
        private final WeakReference<DefaultSDKProcessor> processorRef;

        private LicenseThread(DefaultSDKProcessor sdkProcessor) {
            processorRef = new WeakReference<>(sdkProcessor);
        }

        @Override
        public void run() {
            LicenseMessage msg;
            boolean keepLooping = true;
            while (keepLooping) {
                // The strong local keeps the processor alive only for this pass.
                DefaultSDKProcessor processor = processorRef.get();
                if (processor == null) return;
                msg = processor.driver.pollLicenseMessage();
                // Checked after the poll, so a message read after the listener is cleared is
                // dropped.
                if (processor.listener == null) {
                    return;
                }

                switch (msg.getType()) {
                    case 0:
                    case 1: // license error
                        processor.listener.onLicenseError(new ErrorData("LICENSE", (Integer) msg.getValue()));
                        break;
                    case 3: // license activated
                        LicenseTokenData tokenData = (LicenseTokenData) msg.getValue();
                        LicenseOfflineMeasurements offlineMeasurements = null;
                        // With a total of 0, offlineMeasurements stays null in the result.
                        if (tokenData.getTotalOfflineMeasurements() != 0L) {
                            offlineMeasurements = new LicenseOfflineMeasurements(
                                tokenData.getTotalOfflineMeasurements(),
                                tokenData.getRemainingOfflineMeasurements(),
                                tokenData.getOfflineMeasurementEndTimestamp()
                            );
                        }
                        processor.listener.onLicenseResult(new LicenseResult(
                            new LicenseActivationInfo(tokenData.getActivationId()),
                            new EnabledVitalSigns(tokenData.getEnabledVitalSigns()),
                            new EnabledVitalSigns(tokenData.getExternalSensorEnabledVitalSigns()),
                            offlineMeasurements
                        ));
                        break;
                    case 4: // exit
                        keepLooping = false;
                        break;
                }
            }
        }
    }
}
