package ai.velteren.sdk.frames.camera;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.preprocessing.DeviceOrientationSource;
import ai.velteren.sdk.utils.OptionalMap;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import frames.FrameSensorsMetadata;
import frames.camera.CameraSetupHelper;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Android Camera2 API implementation of the {@link Camera} interface.
 * 
 * <p>
 * Provides access to the rear or front camera, handles frame acquisition,
 * camera lifecycle, metadata collection, torch control, and device orientation.
 * Uses a background thread to handle camera frames and state callbacks.
 * 
 */
class Camera2Camera extends CameraBase {

	private static final String TAG = "ai.velteren.sdk.frames.camera.Camera2Camera";

	private final String cameraId;
	private final Size frameSize;
	private CameraDevice cameraDevice;
	private CameraManager cameraManager;
	private CameraCharacteristics characteristics;
	private CameraCaptureSession captureSession;
	private CaptureRequest.Builder requestBuilder;

	private HandlerThread backgroundThread;
	private RefCounted<ImageReader> imageReader;
	private CameraCaptureSession.CaptureCallback captureCallback;
	private LightSensorReader lightSensorReader;

	/**
	 * -1 means no frame has arrived since timing was last activated; the next frame becomes time
	 * zero.
	 */
	private volatile long baseTimestamp = -1;
	private final TreeMap<Long, FrameSensorsMetadata> metadataByTimestamp;

	private final DeviceOrientationSource orientationSource;

	/**
	 * A permit is taken in openCamera and given back by the device state callback, or by openCamera
	 * when the open throws, so closeCamera waits until a pending open has been answered.
	 */
	private final Semaphore cameraLock = new Semaphore(1);
	/**
	 * Guards cameraDevice, captureSession, imageReader, backgroundHandler and state across the
	 * caller and background threads.
	 */
	private final Object lock = new Object();
	private final Object metadataLock = new Object();

	private final OptionalMap optionalMap;

	private CameraState state;
	private int cameraOffset;
	private boolean torchOn;
	/**
	 * Timing is active only while this is positive; setTimestampState writes -1 to disable it.
	 */
	private volatile long startTimeMillis;
	private double startOffset;

	/**
	 * The frame size is checked on the first delivered frame only, so a mismatch is reported at
	 * most once.
	 */
	private boolean sizeChecked;

	/**
	 * Constructs a new {@code Camera2Camera} instance using the specified camera ID, frame resolution, and configuration.
	 *
	 * @param context           The Android {@link Context} used for hardware access.
	 * @param config            The {@link CameraConfig} containing configuration and metadata.
	 * @param cameraId          The ID of the camera to use.
	 * @param frameSize         The desired image frame resolution.
	 * @param orientationSource Provides real-time device orientation data; close releases it.
	 * @param optionalMap       Custom configuration parameters to apply.
	 */
	Camera2Camera(Context context, CameraConfig config, String cameraId, Size frameSize, DeviceOrientationSource orientationSource, OptionalMap optionalMap) {
		super(config);

		this.cameraId = cameraId;
		this.orientationSource = orientationSource;
		this.frameSize = frameSize;
		this.optionalMap = optionalMap;

		metadataByTimestamp = new TreeMap<>();

		init(context);

		setState(CameraState.INIT);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		// The camera is closed before the background thread stops because device and session
		// callbacks run on that thread.
		setState(CameraState.CLOSED);

		if (lightSensorReader != null)
			lightSensorReader.unregister();

		if (orientationSource != null)
			orientationSource.release();

		unregisterTorch();
		closeCamera();
		stopBackgroundThread();
	}

	/**
	 * Creates the capture session and starts the repeating capture request on it.
	 */
	private void createCaptureSession() {

		try {
			requestBuilder = createRequestBuilder();

			List<Surface> surfaces = createSurfaces();
			for (Surface surface : surfaces)
				requestBuilder.addTarget(surface);

			cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigureFailed(CameraCaptureSession session) {
					Log.e(TAG, "Failed to configure camera.");
					if (listener != null)
						listener.onCameraError(new ErrorData("CAMERA", 1002));
				}

				@Override
				public void onConfigured(CameraCaptureSession session) {
					synchronized (lock) {
						// The device may have been closed or disconnected, or close begun, before
						// configuration finished; the session is then left unused.
						if (cameraDevice == null || state == CameraState.CLOSED)
							return;

						try {
							session.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
						} catch (CameraAccessException | IllegalStateException ex) {
							ex.printStackTrace();
							if (listener != null)
								listener.onCameraError(new ErrorData("CAMERA", 1002));
							return;
						}

						// Assigned only after the repeating request starts, so setFlashMode never
						// targets a session that never streamed.
						captureSession = session;
						setState(CameraState.OPENED);
					}
				}
			}, backgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
			if (listener != null)
				listener.onCameraError(new ErrorData("CAMERA", 1002));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCameraOffset() {
		return cameraOffset;
	}

	/**
	 * Stops the background thread and its handler.
	 */
	private void stopBackgroundThread() {

		try {
			backgroundThread.quitSafely();
			// join waits until pending callbacks on the thread have run; a null thread means it
			// was never started.
			backgroundThread.join();
			backgroundThread = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			// thread was not started.
		}
		finally {
			synchronized (lock) {
				backgroundHandler = null;
			}
		}
	}

	/**
	 * Closes and releases the camera.
	 */
	private void closeCamera() {
		try {
			// Blocks until an in-flight open has been answered, so resources are not released
			// mid-open.
			cameraLock.acquire();
			synchronized (lock) {
				if (captureSession != null) {
					captureSession.close();
					captureSession = null;
				}

				if (cameraDevice != null) {
					cameraDevice.close();
					cameraDevice = null;
				}

				if (imageReader != null) {
					imageReader.close();
					imageReader = null;
				}
			}
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
		} finally {
			cameraLock.release();
		}
	}

	/**
	 * Creates a new {@code CaptureRequest.Builder} resolved by {@link CameraSetupHelper}.
	 *
	 * @return The configured {@code CaptureRequest.Builder}.
	 * @throws CameraAccessException if request creation fails.
	 */
	private CaptureRequest.Builder createRequestBuilder() throws CameraAccessException {
		return CameraSetupHelper.resolveCaptureRequest(cameraDevice, characteristics, config.getFps(), config.getMeasurementMode(), optionalMap);
	}

	/**
	 * Retrieves metadata for the current capture and stores it in a thread-safe queue.
	 *
	 * @return A {@code CameraCaptureSession.CaptureCallback} implementation.
	 */
	private CameraCaptureSession.CaptureCallback createCaptureCallback() {
		return new CameraCaptureSession.CaptureCallback() {

			@Override
			public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
				try{
					synchronized (metadataLock) {
						// One entry per completed capture, keyed by its sensor timestamp, which the
						// image of the same capture carries.
						final FrameSensorsMetadata metadata = new FrameSensorsMetadata(characteristics, result, (lightSensorReader == null) ? null : lightSensorReader.getLightValue(),
								(orientationSource != null) ? orientationSource.getAxisInfo() : null);

						metadataByTimestamp.put(result.get(CaptureResult.SENSOR_TIMESTAMP), metadata);
					}

				} catch (IllegalStateException ex){
					// ignore
				}
			}

			@Override
			public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
				// ignore
			}
		};
	}

	/**
	 * Creates the surfaces needed for the camera session.
	 *
	 * @return A list of {@code Surface} objects holding the image reader's surface.
	 */
	private List<Surface> createSurfaces() {
		List<Surface> surfaces = new ArrayList<>();
		surfaces.add(imageReader.get().getSurface());
		return surfaces;
	}

	/**
	 * Opens the camera device using the camera ID.
	 */
	private void openCamera() {

		if (cameraId == null || characteristics == null)
			return;

		try {
			// Fails after 500 ms if a previous open has not yet been answered by a state callback.
			if (!cameraLock.tryAcquire(500, TimeUnit.MILLISECONDS)) {
				throw new RuntimeException("Time out waiting to lock camera opening.");
			}
			Handler handler;
			synchronized (lock) {
				handler = backgroundHandler;
			}
			cameraManager.openCamera(cameraId, stateCallback, handler);
		} catch (InterruptedException e) {
			throw new HealthMonitorException("CAMERA", 1002);
		} catch (CameraAccessException e) {
			// No state callback answers an open that threw, so its permit is given back here.
			cameraLock.release();
			throw new HealthMonitorException("CAMERA", 1002);
		} catch (SecurityException se) {
			cameraLock.release();
			throw new HealthMonitorException("CAMERA", 1005);
		}
	}

	private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

		@Override
		public void onDisconnected(CameraDevice device) {
			synchronized (lock) {
				// Each state callback returns the permit taken in openCamera, whatever the
				// outcome.
				cameraLock.release();

				device.close();
				cameraDevice = null;
			}
		}

		@Override
		public void onError(CameraDevice device, int error) {
			synchronized (lock) {
				cameraLock.release();

				if(listener != null)
					listener.onCameraError(new ErrorData("CAMERA", 1002));

				device.close();
				cameraDevice = null;
			}
		}

		@Override
		public void onOpened(CameraDevice device) {
			synchronized (lock) {
				cameraLock.release();

				cameraDevice = device;
				createCaptureSession();
			}
		}
	};

	private Handler backgroundHandler;

	/**
	 * Initializes the camera system and background thread.
	 *
	 * @param context The Android {@link Context}.
	 * @throws HealthMonitorException if access to the camera fails.
	 */
	private void init(Context context) throws HealthMonitorException {

        try {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            captureCallback = createCaptureCallback();

            startBackgroundThread();
            setupImageReader();

            characteristics = cameraManager.getCameraCharacteristics(cameraId);
            // Sensor rotation in degrees (0, 90, 180 or 270), exposed through getCameraOffset.
            cameraOffset = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            lightSensorReader = new LightSensorReader(context);

        } catch (CameraAccessException e) {
            // No close follows a failed construction, so the reader and thread started above are
            // released here.
            closeCamera();
            stopBackgroundThread();
            throw new HealthMonitorException("CAMERA", 1002);
        }
    }

	private final CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {

		@Override
		public void onTorchModeChanged(String cameraId, boolean enabled) {
			// Error 7 is raised only when the torch goes off while torchOn is set; the cameraId
			// argument is not checked.
			if (torchOn && !enabled && listener != null)
				listener.onCameraError(new ErrorData("CAMERA", 7));
		}
	};

	private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {

		@Override
		public void onImageAvailable(ImageReader reader) {
			// acquireLatestImage skips older queued frames; closing the image afterwards frees one
			// of the reader's two slots.
			try (Image image = reader.acquireLatestImage()) {
				if (image == null)
					return;

				FrameSensorsMetadata metadata;
				synchronized (metadataLock) {
					// The image takes the entry of its own capture; entries of older captures,
					// whose images acquireLatestImage skipped, are dropped.
					metadataByTimestamp.headMap(image.getTimestamp()).clear();
					metadata = metadataByTimestamp.remove(image.getTimestamp());
				}

				final long timestampNanos = image.getTimestamp();

				final double timestampSeconds;
				if (startTimeMillis > 0) {
					// The first frame after activation fixes time zero; startOffset is the
					// wall-clock delay to it. Example: first frame 120 ms after activation, next
					// frame 33,333,333 ns later gives 0.0333 + 0.12 = 0.1533 s.
					if (baseTimestamp < 0) {
						baseTimestamp = timestampNanos;
						startOffset = (System.currentTimeMillis() - startTimeMillis) / 1000.0;
						listener.onCameraResetCompleted();
					}

					if(baseTimestamp < 0) {
						Log.w(TAG, "Frame was dropped due to illegal time calculation (probably due to context switch).");
						return;
					}

					timestampSeconds  = (timestampNanos - baseTimestamp) / 1e9 + startOffset;
				} else {
					timestampSeconds = 0.0;
				}

				if (!sizeChecked && (image.getWidth() != frameSize.getWidth() || image.getHeight() != frameSize.getHeight()))
					listener.onCameraError(new ErrorData("CAMERA", 1501));

				sizeChecked = true;

				if (listener != null) {
					CameraImageData imageData = new CameraImageData(image, config, timestampSeconds, metadata);
					listener.onCameraImage(imageData);
				}
			} catch (BufferUnderflowException | BufferOverflowException | NullPointerException | IllegalStateException ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
	};

	/**
	 * Initializes the {@link ImageReader} and registers its listener.
	 */
	private void setupImageReader(){
		synchronized (lock) {
			// An existing reader is reused while it can still be acquired; otherwise a new one is
			// made.
			if(imageReader == null || imageReader.acquire() == null)
				imageReader = new RefCounted<>(ImageReader.newInstance(frameSize.getWidth(), frameSize.getHeight(), ImageFormat.YUV_420_888, 2));

			imageReader.get().setOnImageAvailableListener(imageListener, backgroundHandler);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void open() throws HealthMonitorException {
		openCamera();
		lightSensorReader.register();
		registerTorch();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTimestampState(boolean isActive) {
		// Clearing baseTimestamp makes the next frame rebase time zero and fire
		// onCameraResetCompleted.
		if (isActive)
			baseTimestamp = -1L;
		startTimeMillis = isActive ? System.currentTimeMillis() : (-1L);
	}

	/**
	 * Starts the background thread for capture handling.
	 */
	private void startBackgroundThread() {
		backgroundThread = new HandlerThread("CameraBackground");
		backgroundThread.start();
		synchronized (lock) {
			backgroundHandler = new Handler(backgroundThread.getLooper());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startTorch() {
		torchOn = true;
		setFlashMode(CaptureRequest.FLASH_MODE_TORCH);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stopTorch() {
		torchOn = false;
		setFlashMode(CaptureRequest.FLASH_MODE_OFF);
	}

	/**
	 * Before the session is configured, requestBuilder or captureSession is null and the call does
	 * nothing; torchOn still records the request.
	 */
	private void setFlashMode(int value) {
		try {
			requestBuilder.set(CaptureRequest.FLASH_MODE, value);
			captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
		} catch (CameraAccessException | IllegalStateException | NullPointerException e) {
			// ignore
		}
	}

	private void setState(CameraState cameraState) {
		// Repeating the current state is ignored so the listener is not notified twice.
		if (state == cameraState)
			return;

		synchronized (lock) {
			state = cameraState;
		}

		// A local copy keeps the listener from being cleared between the null check and the call.
		CameraListener listener = this.listener;
		if (listener != null)
			listener.onCameraStateChange(cameraState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CameraState getState() {
		synchronized (lock) {
			return state;
		}
	}

	/**
	 * Registers the camera with the torch callback.
	 */
	private void registerTorch() {
		cameraManager.registerTorchCallback(torchCallback, backgroundHandler);
	}

	/**
	 * Unregisters the camera from the torch callback.
	 */
	private void unregisterTorch() {
		cameraManager.unregisterTorchCallback(torchCallback);
	}

	/**
	 * A reference-counted wrapper for an {@link AutoCloseable} resource, allowing shared ownership and explicit closure
	 */
	static class RefCounted<T extends AutoCloseable> implements AutoCloseable {
		/**
		 * refCount starts at 0; the close that takes it below 0 closes the value, after which
		 * acquire returns null. Example: acquire gives 1, close gives 0, close gives -1 and
		 * closes.
		 */
		private T value;
		private long refCount = 0;

		RefCounted(T value) {
			Objects.requireNonNull(value);

			this.value = value;
		}

		synchronized T get() {
			return value;
		}

		/**
		 * Gets the value for reference count acquisition.
		 * @return The acquired value or null if value was closed
		 */
		synchronized T acquire() {
			if (refCount < 0)
				return null;

			++refCount;
			return value;
		}

		@Override
		public synchronized void close() {
			if (refCount < 0)
				return;

			--refCount;
			if (refCount < 0) {
				try {
					value.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					value = null;
				}
			}
		}
	}
}
