/*
 * Runs one measurement session as a state machine. The constructor starts the frames producer and
 * the license check. Frames from onFramesProducerConsume are handed to a dedicated processing
 * thread, and each processor callback becomes a SessionMessage for the dispatcher. Every state
 * change goes through setState under stateLock, which also picks the frame processor, so frames
 * are analysed only in PROCESSING or when ROI detection is always on. start and stop post their
 * work to short-lived HandlerThreads, while startMeasurement and stopMeasurement serialize on
 * processingLock and re-check the state before acting. A measurement ends by timeout, stop or
 * error, passes through STOPPING, and normally reaches READY again when onProcessorFinalResults
 * runs.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.SessionEnabledVitalSigns;
import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.alerts.WarningData;
import ai.velteren.sdk.api.images.ImageData;
import ai.velteren.sdk.api.license.LicenseInfo;
import ai.velteren.sdk.api.session.SessionState;
import ai.velteren.sdk.api.vital_signs.VitalSign;
import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.frames.BitmapImageData;
import ai.velteren.sdk.frames.FramesConsumer;
import ai.velteren.sdk.frames.FramesProducer;
import ai.velteren.sdk.frames.TorchController;
import ai.velteren.sdk.internal.MeasurementFolder;
import ai.velteren.sdk.internal.MeasurementInfo;
import ai.velteren.sdk.license.LicenseResult;
import ai.velteren.sdk.processing.AmbienceData;
import ai.velteren.sdk.processing.CoreProcessResult;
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
import java.util.Objects;

abstract class VitalSignsSession implements FramesConsumer, SDKProcessorListener {

	/**
	 * Both processors are built once and swapped by setState; the processing thread runs whichever
	 * one is current when a frame arrives.
	 */
	private final FrameProcessor validatingProcessor = new ValidatingProcessor();
	private final FrameProcessor passThroughProcessor = new PassThroughProcessor();
	/**
	 * stateLock guards the state field. processingLock keeps startMeasurement and stopMeasurement
	 * from interleaving, so each sees a settled state.
	 */
	private final Object stateLock = new Object();
	private final Object processingLock = new Object();
	private final SessionPrerequisite prerequisite;
	private final TorchController torchController;

	protected final VitalSignsSessionConfiguration configuration;
	protected final SessionMessageDispatcher dispatcher;
	protected MeasurementFolder measurementFolder;

	private SessionState state;
	private FramesProducer framesProducer;
	private SDKProcessor sdkProcessor;
	private HandlerThread processingThread;
	private ProcessingHandler processingHandler;
	/**
	 * Holds the code of the error that ended the current measurement, or null. It is cleared when
	 * a measurement starts and travels with FINAL_RESULTS, where a non-null code suppresses the
	 * final results.
	 */
	private Integer errorCode;
	/**
	 * Created on the start thread in scheduleTimeout, so its looper belongs to that thread;
	 * cancelScheduledTimeout quits that looper.
	 */
	private Handler delayHandler;

	VitalSignsSession(FramesProducer framesProducer,
					  SDKProcessor sdkProcessor,
					  SessionMessageDispatcher dispatcher,
					  SessionPrerequisite prerequisite,
					  TorchController torchController,
					  VitalSignsSessionConfiguration configuration) {
		this.framesProducer = framesProducer;
		this.sdkProcessor = sdkProcessor;
		this.dispatcher = dispatcher;
		this.prerequisite = prerequisite;
		this.torchController = torchController;
		this.configuration = configuration;

		initialize();
	}

	/**
	 * Called on the processing thread only when the core result is non-null; a null result is
	 * published as a plain image instead.
	 */
	protected abstract ImageData buildImageData(BitmapImageData imageData, CoreProcessResult coreProcessResult);

	protected SessionState getState() {
		synchronized (stateLock) {
			return state;
		}
	}

	protected void stopTorchIfPresent() {
		if (Objects.nonNull(torchController)) {
			torchController.stopTorch();
		}
	}

	@Override
	public void onFramesProducerReady() {
		setState(SessionState.READY);
	}

	@Override
	public void onFramesProducerResetCompleted() {

	}

	@Override
	public void onFramesProducerError(ErrorData errorData) {
		// Code 7 from the producer is dropped unless a measurement is processing.
		if (errorData.getCode() == 7 && getState() != SessionState.PROCESSING) {
			return;
		}

		// Code 1501 becomes a CAMERA warning and the measurement continues. Any other code is
		// recorded in errorCode, published and stops the measurement.
		if (errorData.getCode() == 1501) {
			dispatcher.onMessage(new SessionMessage(SessionMessageType.WARNING, new WarningData("CAMERA", 1501)));
		} else {
			errorCode = errorData.getCode();
			dispatcher.onMessage(new SessionMessage(SessionMessageType.ERROR, errorData));
			stopMeasurement();
		}
	}

	@Override
	public void onLicenseResult(LicenseResult licenseResult) {
		// License info is published before the enabled vital signs derived from the same result.
		publishLicenseInfo(licenseResult);
		publishEnabledVitalSigns(licenseResult.getEnabledVitalSigns());
	}

	@Override
	public void onLicenseError(ErrorData errorData) {
		dispatcher.onMessage(new SessionMessage(SessionMessageType.ERROR, errorData));
		// Recording the code makes the final results that follow carry it, so they are not
		// delivered as successful results.
		errorCode = errorData.getCode();
		stopMeasurement();
	}

	@Override
	public void onProcessorFinalResults(VitalSignsResults vitalSignsResults) {
		// Ends the STOPPING phase that stopMeasurement began.
		setState(SessionState.READY);

		dispatcher.onMessage(new SessionMessage(SessionMessageType.FINAL_RESULTS, new MeasurementResults(vitalSignsResults, errorCode)));
	}

	@Override
	public void onProcessorVitalSign(VitalSign vitalSign) {
		dispatcher.onMessage(new SessionMessage(SessionMessageType.VITAL_SIGN, vitalSign));
	}

	@Override
	public void onProcessorSNR(SNRData snrData) {
		dispatcher.onMessage(new SessionMessage(SessionMessageType.SNR_DATA, snrData));
	}

	@Override
	public void onProcessorPAI(PAIData paiData) {
		dispatcher.onMessage(new SessionMessage(SessionMessageType.PAI_DATA, paiData));
	}

	@Override
	public void onProcessorAmbience(AmbienceData ambienceData) {
		dispatcher.onMessage(new SessionMessage(SessionMessageType.AMBIENCE_DATA, ambienceData));
	}

	@Override
	public void onProcessorWarning(WarningData warningData) {
		dispatcher.onMessage(new SessionMessage(SessionMessageType.WARNING, warningData));
	}

	@Override
	public void onProcessorError(ErrorData errorData) {

		// With ignoreMeasurementErrors set, MEASUREMENT-domain errors are dropped and the
		// measurement keeps running; every other error stops it. getDomain must not return null
		// here.
		if (configuration.ignoreMeasurementErrors() && errorData.getDomain().equals("MEASUREMENT")) {
			return;
		}

		errorCode = errorData.getCode();
		dispatcher.onMessage(new SessionMessage(SessionMessageType.ERROR, errorData));
		stopMeasurement();
	}

	protected void startTorchIfPresent() {
		if (Objects.nonNull(torchController)) {
			torchController.startTorch();
		}
	}

	@Override
	public void onFramesProducerConsume(BitmapImageData imageData) {
		// Frames are queued as what 0; startMeasurement removes what 0 messages to discard frames
		// queued before the measurement began.
		Message message = new Message();
		message.what = 0;
		message.obj = imageData;

		// Read into a local because releaseResources can null the field from another thread. After
		// terminate, incoming frames are dropped.
		ProcessingHandler processingHandler = this.processingHandler;
		if (processingHandler != null) {
			processingHandler.sendMessage(message);
		}
	}

	protected void start(long measurementTime) {
		// checkCanStart throws before any state change, so a rejected start leaves the session in
		// READY.
		checkCanStart(measurementTime);

		setState(SessionState.STARTING);

		// This thread outlives the start only when startMeasurement scheduled a timeout on it (see
		// runStartMeasurement).
		HandlerThread thread = new HandlerThread("start_thread");
		thread.start();

		new Handler(thread.getLooper()).post(() -> runStartMeasurement(measurementTime));
	}

	protected void stop() {
		// Only STARTING and PROCESSING can be stopped; any other state throws SESSION 6005. A stop
		// during STARTING sets STOPPING, and the pending startMeasurement then returns the session
		// to READY without measuring.
		switch (getState()) {
			case STARTING:
			case PROCESSING:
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
		// Repeated calls are no-ops once teardown has begun.
		if (getState() == SessionState.TERMINATED ||
				getState() == SessionState.TERMINATING)
			return;

		setState(SessionState.TERMINATING);

		// The consumer is removed before the producer stops, so no further frames reach this
		// session.
		if (framesProducer != null) {
			framesProducer.removeConsumer(this);
			framesProducer.stop();
		}

		if (sdkProcessor != null) {
			sdkProcessor.terminate();
		}

		stopTorchIfPresent();
		releaseResources();
		setState(SessionState.TERMINATED);
	}

	private void releaseResources() {
		if (processingHandler != null) {
			// Drops queued frames before the thread is quit.
			processingHandler.removeCallbacksAndMessages(null);
			processingHandler = null;
		}

		if (processingThread != null) {
			processingThread.quit();
			processingThread = null;
		}

		sdkProcessor = null;
		framesProducer = null;

		// Also quits the start thread if it is still waiting to deliver a timeout.
		cancelScheduledTimeout();
	}

	private void runStartMeasurement(long measurementTime) {
		startMeasurement(measurementTime);
		// The start thread stays only while it holds this start's timeout, and
		// cancelScheduledTimeout quits it then.
		Handler delayHandler = this.delayHandler;
		// After a successful start, delayHandler was made on this thread, so the thread stays
		// alive to deliver onMeasurementTimeout. After a failed or skipped start it quits at once.
		if (delayHandler == null || delayHandler.getLooper() != Looper.myLooper()) {
			Looper.myLooper().quitSafely();
		}
	}

	private void resetToState(SessionState state) {
		// The timeout is cancelled before the state changes, so a pending timeout cannot fire
		// after stopMeasurement.
		cancelScheduledTimeout();
		stopTorchIfPresent();
		setState(state);
	}

	private void publishImage(BitmapImageData imageData, int imageDisplayReason) {
		// No overlay is attached. The reason code is 0 from the pass-through processor and 1 for a
		// frame with invalid orientation.
		ImageData data = new ImageData(imageData.getDisplayBitmap(), null, imageDisplayReason);
		dispatcher.onMessage(new SessionMessage(SessionMessageType.IMAGE, data));
	}

	private void publishLicenseInfo(LicenseResult licenseResult) {
		dispatcher.onMessage(new SessionMessage(SessionMessageType.LICENSE_INFO, new LicenseInfo(licenseResult.getLicenseActivationID(), licenseResult.getLicenseOfflineMeasurements())));
	}

	private void publishEnabledVitalSigns(EnabledVitalSigns backendEnabledVitalSigns) {
		// Pairs the configuration's enabled vital signs with those the license result enables.
		SessionEnabledVitalSigns data = new SessionEnabledVitalSigns(
				configuration.getEnabledVitalSigns(),
				configuration.getEnabledVitalSigns(),
				backendEnabledVitalSigns
		);
		dispatcher.onMessage(new SessionMessage(SessionMessageType.ENABLED_VITAL_SIGNS, data));
	}

	private void startMeasurement(long measurementTime) {
		synchronized (processingLock) {
			// A stop or terminate that ran before this task has moved the state on from STARTING.
			// Nothing has started then, so a stop returns the session to READY.
			SessionState state = getState();
			if (state != SessionState.STARTING) {
				if (state == SessionState.STOPPING) {
					setState(SessionState.READY);
				}
				return;
			}

			// Discards frames queued before the start, so processing begins with frames that
			// arrive afterwards.
			processingHandler.removeMessages(0);

			// Reset so an error from an earlier measurement does not suppress this one's results.
			errorCode = null;
			try {
				// If either call throws HealthMonitorException, the session returns to READY and
				// the error is published; no timeout is scheduled and the torch stays off.
				framesProducer.setTimestampEnabled(true);
				sdkProcessor.startMeasuring(measurementFolder, configuration.getEnabledVitalSigns());
			} catch (HealthMonitorException e) {
				setState(SessionState.READY);
				dispatcher.onMessage(new SessionMessage(SessionMessageType.ERROR, new ErrorData(e.getDomain(), e.getErrorCode())));
				return;
			}

			// PROCESSING is set before the timeout is scheduled, so the timeout's PROCESSING check
			// holds when it fires.
			setState(SessionState.PROCESSING);
			dispatcher.onMessage(new SessionMessage(SessionMessageType.MEASUREMENT_START, new MeasurementInfo(measurementFolder)));
			scheduleTimeout(measurementTime);
			startTorchIfPresent();
		}
	}

	private void setState(SessionState state) {
		synchronized (stateLock) {

			// Setting the current state again publishes nothing and leaves the frame processor
			// unchanged.
			if (state == this.state)
				return;

			// Frames are only analysed while processing or when ROI detection is always on
			ProcessingHandler processingHandler = this.processingHandler;
			if (processingHandler != null) {
				// For example, with ROI detection off, STARTING or STOPPING selects pass-through
				// and PROCESSING selects validation; with it on, validation is always chosen.
				processingHandler.setFrameProcessor(state == SessionState.PROCESSING || configuration.isROIDetectionAlwaysOn()
						? validatingProcessor
						: passThroughProcessor);
			}

			this.state = state;
			dispatcher.onMessage(new SessionMessage(SessionMessageType.SESSION_STATE, state));
		}
	}

	private void publishProcessedImage(BitmapImageData imageData, CoreProcessResult coreProcessResult) {
		ImageData data = (coreProcessResult == null)
				? new ImageData(imageData.getDisplayBitmap(), null, 0)
				: buildImageData(imageData, coreProcessResult);
		dispatcher.onMessage(new SessionMessage(SessionMessageType.IMAGE, data));
	}

	private void scheduleTimeout(long measurementTime) {
		// new Handler() binds to the calling thread's looper. It is reached only from
		// startMeasurement on the start thread, which has one.
		delayHandler = new Handler();
		// Seconds are converted to milliseconds, e.g. 30 gives a stop 30000 ms later.
		delayHandler.postDelayed(this::onMeasurementTimeout, 1000L * measurementTime);
	}

	private void initialize() {
		// Published while processingHandler is still null, so no frame processor is set and frames
		// are discarded until the next state change.
		setState(SessionState.INITIALIZING);
		processingThread = new HandlerThread("ImageProcessingThread");
		processingThread.start();
		this.processingHandler = new ProcessingHandler(this, processingThread.getLooper());
		// Consumer and listener are registered before start and startLicense, so their first
		// callbacks reach this session.
		framesProducer.addConsumer(this);
		sdkProcessor.setListener(this);
		framesProducer.start();
		sdkProcessor.startLicense();
	}

	private void checkCanStart(long measurementTime) {
		// Only READY may start. The bounds are inclusive: with limits 20 and 60, both 20 and 60
		// pass, and 61 throws INITIALIZATION 7002.
		if (getState() != SessionState.READY) {
			throw new HealthMonitorException("SESSION", 6004);
		}

		if (measurementTime < configuration.getMinimumMeasurementTime() || measurementTime > configuration.getMaximumMeasurementTime()) {
			throw new HealthMonitorException("INITIALIZATION", 7002);
		}

		prerequisite.verifyCanProcess();
	}

	private void onMeasurementTimeout() {
		// A timeout that arrives after a stop or error has already left PROCESSING does nothing.
		if (getState() == SessionState.PROCESSING) {
			stopMeasurement();
		}
	}

	private void stopMeasurement() {
		synchronized (processingLock) {
			SessionState state = getState();
			// Other states, such as STOPPING, make repeated stops no-ops.
			if (state == SessionState.STARTING || state == SessionState.PROCESSING) {
				// The state stays STOPPING until onProcessorFinalResults sets READY. A local copy is
				// used because terminate() can clear the field once READY is published.
				FramesProducer framesProducer = this.framesProducer;
				// The state is set before sdkProcessor.stop so that a start racing this stop sees
				// STOPPING.
				resetToState(SessionState.STOPPING);
				sdkProcessor.stop();
				framesProducer.setTimestampEnabled(false);
			}
		}
	}

	private void cancelScheduledTimeout() {
		// quitSafely lets messages already due run, then ends the start thread's looper.
		if (delayHandler != null) {
			delayHandler.removeCallbacksAndMessages(null);
			// Ends the start thread that held the timeout.
			delayHandler.getLooper().quitSafely();
		}
		delayHandler = null;
	}

	private interface FrameProcessor {
		void process(BitmapImageData imageData);
	}

	private static class ProcessingHandler extends Handler {

		/**
		 * A weak reference keeps queued frames from holding the session alive; once it is
		 * collected, messages are ignored.
		 */
		private final WeakReference<VitalSignsSession> sessionRef;
		private FrameProcessor frameProcessor;

		private ProcessingHandler(VitalSignsSession session, Looper looper) {
			super(looper);
			sessionRef = new WeakReference<>(session);
		}

		void setFrameProcessor(FrameProcessor frameProcessor) {
			this.frameProcessor = frameProcessor;
		}

		@Override
		public void handleMessage(Message msg) {
			VitalSignsSession session = sessionRef.get();

			if (session == null)
				return;

			// Read once because setFrameProcessor runs on other threads; while it is null, frames
			// are dropped.
			FrameProcessor frameProcessor = this.frameProcessor;
			if (frameProcessor != null) {
				frameProcessor.process((BitmapImageData) msg.obj);
			}
		}
	}

	private class PassThroughProcessor implements FrameProcessor {
		@Override
		public void process(BitmapImageData imageData) {
			publishImage(imageData, 0);
		}
	}

	private class ValidatingProcessor implements FrameProcessor {
		@Override
		public void process(BitmapImageData imageData) {
			// Frames with invalid orientation are shown with reason 1 and never reach the
			// processor.
			if (!imageData.isValidOrientation()) {
				publishImage(imageData, 1);
				return;
			}

			CoreProcessResult coreProcessResult = sdkProcessor.process(imageData);
			publishProcessedImage(imageData, coreProcessResult);
		}
	}
}
