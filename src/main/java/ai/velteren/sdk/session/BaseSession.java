package ai.velteren.sdk.session;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.SessionEnabledVitalSigns;
import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.alerts.WarningData;
import ai.velteren.sdk.api.license.LicenseInfo;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDeviceInfo;
import ai.velteren.sdk.api.session.SessionState;
import ai.velteren.sdk.api.vital_signs.VitalSign;
import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.internal.MeasurementFolder;
import ai.velteren.sdk.internal.MeasurementInfo;
import ai.velteren.sdk.license.LicenseResult;
import ai.velteren.sdk.ppg_data.AccelerometerData;
import ai.velteren.sdk.ppg_data.GyroscopeData;
import ai.velteren.sdk.ppg_data.PPGData;
import ai.velteren.sdk.ppg_data.PPGDataConsumer;
import ai.velteren.sdk.ppg_data.PPGDataProducer;
import ai.velteren.sdk.processing.AmbienceData;
import ai.velteren.sdk.processing.PAIData;
import ai.velteren.sdk.processing.SDKProcessor;
import ai.velteren.sdk.processing.SDKProcessorListener;
import ai.velteren.sdk.processing.SNRData;
import ai.velteren.sdk.session.dispatcher.SessionMessage;
import ai.velteren.sdk.session.dispatcher.SessionMessageDispatcher;
import ai.velteren.sdk.session.dispatcher.SessionMessageType;
import ai.velteren.sdk.session.prerequisites.SessionPrerequisite;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Base session which invokes the vital signs measurement and reporting pipeline
 * based on input from the provided sensor data producer.
 */
abstract class BaseSession implements PPGDataConsumer, SDKProcessorListener {
  /**
   * Created in initialize() and quit and nulled by releaseResources() on terminate.
   */
  private HandlerThread handlerThread;
  private ProcessingHandler processingHandler;
  private SDKProcessor processor;

  /**
   * Guards state. setState() also swaps the handler's data processor under this lock, so
   * forwarding of sensor data always follows the state.
   */
  private final Object stateLock = new Object();
  private SessionState state;

  /**
   * Serializes startMeasurement() and stopMeasurement(), which run on separate worker threads and
   * on timeout or error callbacks.
   */
  private final Object measurementLock = new Object();
  private Handler timeoutHandler;
  /**
   * Code of the last error in the current run. It is attached to the final results and cleared
   * when a new measurement starts.
   */
  private Integer errorCode;

  private PPGDataProducer ppgDataProducer;

  private final DataProcessor forwardingProcessor = new ForwardingDataProcessor();
  private final DataProcessor noOpProcessor = new NoOpDataProcessor();

  protected final SessionMessageDispatcher dispatcher;
  private final SessionPrerequisite prerequisite;

  protected MeasurementFolder measurementFolder;

  protected final VitalSignsPPGDeviceSessionConfiguration configuration;

  BaseSession(PPGDataProducer ppgDataProducer, SDKProcessor processor,
              SessionMessageDispatcher dispatcher, SessionPrerequisite prerequisite,
              VitalSignsPPGDeviceSessionConfiguration configuration) {
    this.ppgDataProducer = ppgDataProducer;
    this.processor = processor;
    this.dispatcher = dispatcher;
    this.prerequisite = prerequisite;
    this.configuration = configuration;
    // The session stays INITIALIZING until the producer reports ready through
    // onPPGDataProducerReady().
    initialize();
  }

  protected SessionState getState() {
    synchronized (stateLock) {
      return state;
    }
  }

  protected void start(long timeoutInSeconds) {

    // Throws unless the state is READY, the timeout lies within the configured range and the
    // prerequisite passes.
    checkCanStart(timeoutInSeconds);

    // set session state to starting
    setState(SessionState.STARTING);

    // create new thread to start measurement
    HandlerThread thread = new HandlerThread("start_thread");
    thread.start();
    new Handler(thread.getLooper()).post(() -> startMeasurementOnThread(timeoutInSeconds));
  }

  protected void stop() {
    // Only STARTING and PROCESSING can be stopped; any other state throws error 6005.
    // stopMeasurement() checks the state again, because it may change before the posted task runs.
    switch (getState()) {
      case STARTING:
      case PROCESSING:
        // create new thread to stop measurement
        HandlerThread thread = new HandlerThread("stop_thread");
        thread.start();
        new Handler(thread.getLooper()).post(this::stopMeasurement);
        // The thread ends once the posted stop has run.
        thread.quitSafely();
        break;
      default:
        throw new HealthMonitorException("SESSION", 6005);
    }
  }

  protected void terminate() {
    // Repeat calls do nothing once termination has begun.
    if (getState() != SessionState.TERMINATED && getState() != SessionState.TERMINATING) {
      // set session state to terminating
      setState(SessionState.TERMINATING);
      // remove data consumer and stop data producer
      if (ppgDataProducer != null) {
        ppgDataProducer.removeConsumer(this);
        ppgDataProducer.stop();
      }
      // terminate SDK processor
      if (processor != null) {
        processor.terminate();
      }
      // release initialization resources
      releaseResources();
      // set session state to terminated
      setState(SessionState.TERMINATED);
    }
  }

  // Stops all resources started during the initialization process
  private void releaseResources() {
    if (processingHandler != null) {
      // Pending sensor messages are dropped before the thread quits. A null handler makes the
      // consume callbacks discard new data.
      processingHandler.removeCallbacksAndMessages(null);
      processingHandler = null;
    }

    if (handlerThread != null) {
      handlerThread.quit();
      handlerThread = null;
    }
    processor = null;
    ppgDataProducer = null;
    // Cancels a pending measurement timeout so that it cannot fire after termination.
    cancelTimeout();
  }

  // Starts the measurement on a new thread
  private void startMeasurementOnThread(long timeoutInSeconds) {
    startMeasurement(timeoutInSeconds);
    // The start thread stays only while it holds this start's timeout, and cancelTimeout() quits
    // it then.
    Handler handler = timeoutHandler;
    if (handler == null || handler.getLooper() != Looper.myLooper()) {
      Looper.myLooper().quitSafely();
    }
  }

  // cancels the measurement timeout and set a new state
  private void resetAndSetState(SessionState state) {
    cancelTimeout();
    setState(state);
  }

  // Notifies the license info
  private void notifyLicenseInfo(LicenseResult licenseResult) {
    dispatcher.onMessage(new SessionMessage(SessionMessageType.LICENSE_INFO,
            new LicenseInfo(licenseResult.getLicenseActivationID(),
                    licenseResult.getLicenseOfflineMeasurements())));
  }

  // Notifies the enabled vital signs to the user
  private void notifyEnabledVitalSigns(EnabledVitalSigns externalSensorEnabledVitalSigns) {

    SessionEnabledVitalSigns sessionEnabledVitalSigns =
            new SessionEnabledVitalSigns(configuration.getEnabledVitalSigns(),
                    configuration.getEnabledVitalSigns(),
                    externalSensorEnabledVitalSigns);

    dispatcher.onMessage(new SessionMessage(SessionMessageType.ENABLED_VITAL_SIGNS, sessionEnabledVitalSigns));
  }

  // Initializes the session
  private void initialize() {
    // processingHandler is still null here, so no data processor is set yet.
    setState(SessionState.INITIALIZING);

    // create a new handler on a new thread
    handlerThread = new HandlerThread("PPGDataProcessingThread");
    handlerThread.start();
    // The handler exists before the session is registered as a consumer, so data arriving right
    // away has somewhere to go. It drops data until the next state change gives it a processor.
    processingHandler = new ProcessingHandler(this, handlerThread.getLooper());

    // set session as a listener
    ppgDataProducer.addConsumer(this);
    processor.setListener(this);

    // start the license check and the data producer; the producer last, as a failing connection
    // terminates the session and clears the processor
    processor.startLicense();
    ppgDataProducer.start();
  }

  // Start the vital signs measurement for the specified time interval
  private void startMeasurement(long timeoutInSeconds) {
    synchronized (measurementLock) {
      // A stop or terminate that ran before this task has moved the state on from STARTING.
      // Nothing has started then, so a stop returns the session to READY.
      SessionState state = getState();
      if (state != SessionState.STARTING) {
        if (state == SessionState.STOPPING) {
          setState(SessionState.READY);
        }
        return;
      }

      // Discards PPG batches queued before this start, so they are not forwarded once the state
      // becomes PROCESSING. Queued accelerometer and gyroscope data is kept.
      processingHandler.removeMessages(PROCESSOR_PPG_DATA);
      // Cleared so the final results of this run do not carry an error from an earlier run.
      errorCode = null;

      try {
        ppgDataProducer.setTimestampEnabled(true);
        processor.startMeasuring(measurementFolder, configuration.getEnabledVitalSigns());
      } catch (HealthMonitorException ex) {
        // When the processor fails to start, the session returns to READY and reports the error,
        // and no timeout is scheduled.
        setState(SessionState.READY);
        dispatcher.onMessage(new SessionMessage(SessionMessageType.ERROR, new ErrorData(ex.getDomain(), ex.getErrorCode())));
        return;
      }

      // Switches the processing handler to forwarding sensor data to the processor.
      setState(SessionState.PROCESSING);

      dispatcher.onMessage(new SessionMessage(SessionMessageType.MEASUREMENT_START, new MeasurementInfo(measurementFolder)));
      // Scheduled only after the state is PROCESSING, so onMeasurementTimeout() finds a running
      // measurement.
      scheduleMeasurementTimeout(timeoutInSeconds);
    }
  }

  // Changes the session state
  private void setState(SessionState newState) {
    synchronized (stateLock) {
      // Setting the same state again sends no duplicate SESSION_STATE message.
      if (newState == state) {
        return;
      }

      // A local copy is used because releaseResources() can null the field.
      ProcessingHandler handler = processingHandler;
      if (handler != null) {
        // Sensor data reaches the processor only in PROCESSING; in every other state it is
        // dropped.
        handler.setDataProcessor(newState == SessionState.PROCESSING ? forwardingProcessor : noOpProcessor);
      }

      state = newState;
      dispatcher.onMessage(new SessionMessage(SessionMessageType.SESSION_STATE, newState));
    }
  }

  // Stops the measurement
  private void onMeasurementTimeout() {
    // A timeout that fires after a stop or error has already moved the state away from PROCESSING
    // does nothing.
    if (getState() == SessionState.PROCESSING) {
      stopMeasurement();
    }
  }

  // Schedules the measurement timer
  private void scheduleMeasurementTimeout(long timeoutInSeconds) {
    // Uses the looper of the calling thread, here start_thread, so the timeout runs there.
    timeoutHandler = new Handler();
    // Seconds to milliseconds, for example 30 gives 30000.
    timeoutHandler.postDelayed(this::onMeasurementTimeout, timeoutInSeconds * 1000L);
  }

  // Stops the currently running measurement
  private void stopMeasurement() {
    synchronized (measurementLock) {
      SessionState state = getState();

      // Only the first of several stop triggers (user stop, timeout, error) acts, because it moves
      // the state to STOPPING. READY comes later from onProcessorFinalResults().
      if (state == SessionState.STARTING || state == SessionState.PROCESSING) {
        resetAndSetState(SessionState.STOPPING);
        processor.stop();
        ppgDataProducer.setTimestampEnabled(false);
      }
    }
  }

  // Checks if it can start a measurement
  private void checkCanStart(long timeoutInSeconds) throws HealthMonitorException {
    if (getState() != SessionState.READY) {
      throw new HealthMonitorException("SESSION", 6004);
    }

    // Both bounds are inclusive; values outside them raise error 7002.
    if (timeoutInSeconds < configuration.getMinimumMeasurementTime() || timeoutInSeconds > configuration.getMaximumMeasurementTime()) {
      throw new HealthMonitorException("INITIALIZATION", 7002);
    }

    prerequisite.verifyCanProcess();
  }

  // Cancels the current timeout
  private void cancelTimeout() {
    // A local copy is used because the field is reassigned from several threads.
    Handler handler = timeoutHandler;
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
      // Ends the start thread that held the timeout.
      handler.getLooper().quitSafely();
    }
    timeoutHandler = null;
  }

  // Stops the processing on the processor
  @Override
  public void onLicenseError(ErrorData errorData) {
    dispatcher.onMessage(new SessionMessage(SessionMessageType.ERROR, errorData));
    // Recorded so that FINAL_RESULTS carries the code.
    errorCode = errorData.getCode();
    stopMeasurement();
  }

  // Sends the SDKProcessor license result
  @Override
  public void onLicenseResult(LicenseResult licenseResult) {
    notifyLicenseInfo(licenseResult);

    // notify external sensor enabled vital signs
    notifyEnabledVitalSigns(licenseResult.getExternalSensorEnabledVitalSigns());
  }

  // Sends the PPG device battery level
  @Override
  public void onPPGDataProducerBatteryLevel(Integer batteryLevel) {
    dispatcher.onMessage(new SessionMessage(SessionMessageType.PPG_DEVICE_BATTERY, batteryLevel));
  }

  // Terminates the session on connection failure
  @Override
  public void onPPGDataProducerConnectionFailure() {
    terminate();
  }

  // Handles the XYZ data from the accelerometer
  @Override
  public void onPPGDataProducerConsume(AccelerometerData[] data) {
    Message msg = new Message();
    msg.what = PROCESSOR_ACCELEROMETER_DATA;
    msg.obj = data;
    Handler handler = processingHandler;
    if (handler != null) {
      handler.sendMessage(msg);
    }
  }

  // Handles the XYZ data from the gyroscope
  @Override
  public void onPPGDataProducerConsume(GyroscopeData[] data) {
    Message msg = new Message();
    msg.what = PROCESSOR_GYROSCOPE_DATA;
    msg.obj = data;
    Handler handler = processingHandler;
    if (handler != null) {
      handler.sendMessage(msg);
    }
  }

  // Handles the PPG data
  @Override
  public void onPPGDataProducerConsume(PPGData[] data) {
    Message msg = new Message();
    msg.what = PROCESSOR_PPG_DATA;
    msg.obj = data;
    Handler handler = processingHandler;
    if (handler != null) {
      handler.sendMessage(msg);
    }
  }

  // Sends the PPG device info
  @Override
  public void onPPGDataProducerDeviceInfo(PPGDeviceInfo deviceInfo) {
    dispatcher.onMessage(new SessionMessage(SessionMessageType.PPG_DEVICE_INFO, deviceInfo));
  }

  // Terminates the session on disconnected
  @Override
  public void onPPGDataProducerDisconnected() {
    if (getState() != SessionState.TERMINATING && getState() != SessionState.TERMINATED) {
      // Reported only once, before termination starts; later disconnects are ignored.
      dispatcher.onMessage(new SessionMessage(SessionMessageType.ERROR,
              new ErrorData("PPG_DEVICE", 8007)));
      terminate();
    }
  }

  // Stops the processing on the processor
  @Override
  public void onPPGDataProducerError(ErrorData errorData) {
    errorCode = errorData.getCode();
    dispatcher.onMessage(new SessionMessage(SessionMessageType.ERROR, errorData));
    stopMeasurement();
  }

  // Moves session to a ready state
  @Override
  public void onPPGDataProducerReady() {
    setState(SessionState.READY);
  }

  // Handles the vital signs ambience info callback from the processor
  @Override
  public void onProcessorAmbience(AmbienceData data) {
    dispatcher.onMessage(new SessionMessage(SessionMessageType.AMBIENCE_DATA, data));
  }

  // Handles the vital signs error callback from the processor
  @Override
  public void onProcessorError(ErrorData errorData) {
    if (configuration.ignoreMeasurementErrors()) {
      // With ignoreMeasurementErrors set, MEASUREMENT-domain errors are dropped entirely: no
      // message, no error code, no stop.
      if (errorData.getDomain().equals("MEASUREMENT")) {
        return;
      }
    }

    errorCode = errorData.getCode();
    dispatcher.onMessage(new SessionMessage(SessionMessageType.ERROR, errorData));
    stopMeasurement();
  }

  // Handles the vital signs final results callback from the processor
  @Override
  public void onProcessorFinalResults(VitalSignsResults finalResults) {
    // set the session state to ready
    setState(SessionState.READY);
    // errorCode is null when this run had no error.
    dispatcher.onMessage(new SessionMessage(SessionMessageType.FINAL_RESULTS, new MeasurementResults(finalResults, errorCode)));
  }

  // Handles the vital signs PAI callback from the processor
  @Override
  public void onProcessorPAI(PAIData paiData) {
    dispatcher.onMessage(new SessionMessage(SessionMessageType.PAI_DATA, paiData));
  }

  // Handles the vital signs SNR callback from the processor
  @Override
  public void onProcessorSNR(SNRData snrData) {
    dispatcher.onMessage(new SessionMessage(SessionMessageType.SNR_DATA, snrData));
  }

  // Handles the vital signs instant results callback from the processor
  @Override
  public void onProcessorVitalSign(VitalSign vitalSign) {
    dispatcher.onMessage(new SessionMessage(SessionMessageType.VITAL_SIGN, vitalSign));
  }

  @Override
  public void onProcessorWarning(WarningData warningData) {
    dispatcher.onMessage(new SessionMessage(SessionMessageType.WARNING, warningData));
  }

  // Callback interface which receives the sensor data
  private interface DataProcessor {
    void process(AccelerometerData[] data, String extTimeStampID);
    void process(GyroscopeData[] data, String extTimeStampID);
    void process(PPGData[] data, String extTimeStampID);
  }

  // Implements a DataProcessor. Forwards the data for processing
  private class ForwardingDataProcessor implements DataProcessor {
    @Override
    public void process(AccelerometerData[] data, String extTimeStampID) {
      processor.process(data, extTimeStampID);
    }
    @Override
    public void process(GyroscopeData[] data, String extTimeStampID) {
      processor.process(data, extTimeStampID);
    }
    @Override
    public void process(PPGData[] data, String extTimeStampID) {
      processor.process(data, extTimeStampID);
    }
  }

  // Implements a DataProcessor. Used as NoOp on data
  private class NoOpDataProcessor implements DataProcessor {
    @Override
    public void process(AccelerometerData[] data, String extTimeStampID) { }
    @Override
    public void process(GyroscopeData[] data, String extTimeStampID) { }
    @Override
    public void process(PPGData[] data, String extTimeStampID) { }
  }

  // Handler which is used to send data to the processor
  private static class ProcessingHandler extends Handler {
    /**
     * Weak, so queued messages do not keep the session alive. Once it is collected, messages are
     * dropped.
     */
    private final WeakReference<BaseSession> sessionRef;
    private DataProcessor dataProcessor;

    private ProcessingHandler(BaseSession session, Looper looper) {
      super(looper);
      this.sessionRef = new WeakReference<>(session);
    }

    void setDataProcessor(DataProcessor dataProcessor) {
      this.dataProcessor = dataProcessor;
    }

    // Sends data to the processor
    @Override
    public void handleMessage(Message msg) {
      BaseSession session = sessionRef.get();
      // Read once into a local, because releaseResources() nulls the producer on terminate.
      PPGDataProducer ppgDataProducer = session == null ? null : session.ppgDataProducer;
      // dataProcessor is null until the first state change after the handler is created.
      if (ppgDataProducer != null && dataProcessor != null) {

        switch (msg.what) {
          // process gyroscope data
          case PROCESSOR_GYROSCOPE_DATA:
            // Each sensor's timestamp ID is read from the producer's current config for every
            // message.
            String gyroscopeExtTimeStampID = ppgDataProducer.getGyroscopeConfig().getID();
            dataProcessor.process((GyroscopeData[]) msg.obj, gyroscopeExtTimeStampID);
            break;
            // process accelerometer data
          case PROCESSOR_ACCELEROMETER_DATA:
            String accelerometerExtTimeStampID = ppgDataProducer.getAccelerometerConfig().getID();
            dataProcessor.process((AccelerometerData[]) msg.obj, accelerometerExtTimeStampID);
            break;
            // process PPG data
          case PROCESSOR_PPG_DATA:
            String ppgExtTimeStampID = ppgDataProducer.getPPGSensorConfig().getID();
            dataProcessor.process((PPGData[]) msg.obj, ppgExtTimeStampID);
            break;
        }
      }
    }
  }

  // Message types for ProcessingHandler
  /**
   * NOTE: These values map to the ProcessingHandler message handler.
   */
  private static final int PROCESSOR_PPG_DATA = 0;
  /**
   * PROCESSOR_PPG_DATA is the only type purged when a measurement starts.
   */
  private static final int PROCESSOR_GYROSCOPE_DATA = 1;
  private static final int PROCESSOR_ACCELEROMETER_DATA = 2;
}
