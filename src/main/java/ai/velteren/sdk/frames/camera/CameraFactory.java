package ai.velteren.sdk.frames.camera;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.images.DeviceOrientation;
import ai.velteren.sdk.preprocessing.DeviceOrientationSource;
import ai.velteren.sdk.session.MeasurementMode;
import ai.velteren.sdk.utils.OptionalMap;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

import frames.FrameSensorsMetadata;

/**
 * Static helpers that pick a device camera by location and a fixed 30 fps, then a 640x480 output
 * size.
 */
public abstract class CameraFactory {
    public static final String FRONT_CAMERA_SDK_ID = "front_camera";
	public static final String BACK_CAMERA_SDK_ID = "back_camera";

    /**
     * Finds a supported VGA (640x480) output size for the given camera.
     */
    private static Size findVgaSize(CameraManager cameraManager, String cameraId) {
        // Returns null when no 640x480 output exists or characteristics cannot be read; create()
        // maps null to error 1001. With assertions off, a missing map surfaces as the
        // NullPointerException caught below.
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            assert map != null;
            // Only an exact 640x480 match is accepted; 480x640 or a larger size does not qualify.
            for (Size size : map.getOutputSizes(SurfaceTexture.class))
                if (size.getHeight() == 480 && size.getWidth() == 640)
                    return size;
        } catch (CameraAccessException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Searches for the camera ID corresponding to the requested location and FPS.
     */
    private static String findCameraId(CameraManager cameraManager, CameraLocation cameraLocation, boolean flashRequirement, int fps) throws HealthMonitorException {
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            if (cameraIdList.length == 0)
                throw new HealthMonitorException("CAMERA", 1001);

            // Any location other than BACK maps to the front-facing lens.
            int facing = cameraLocation == CameraLocation.BACK ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
            // Set when a camera matched facing and fps but lacked flash, so the result becomes
            // error 6 instead of the generic "not found".
            boolean noFlash = false;
            for (String id : cameraIdList) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer cameraLensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (cameraLensFacing != null && cameraLensFacing.equals(facing) && supportsFps(characteristics, fps)) {
                    if (flashRequirement) {
                        Boolean hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        if (!hasFlash) {
                            noFlash = true;
                            continue;
                        }
                    }
                    return id;
                }
            }

            if (noFlash)
                throw new HealthMonitorException("CAMERA", 6);

        } catch (CameraAccessException ex) {
            throw new HealthMonitorException("CAMERA", 1002);
        }

        // Null means no camera matched facing and fps; create() turns this into error 1001.
        return null;
    }

    /**
     * Checks whether the camera supports the specified FPS.
     */
    private static boolean supportsFps(CameraCharacteristics characteristics, int fps) {
        // Only a fixed range [fps, fps] counts; [15, 30] does not satisfy 30 even though it
        // contains it.
        for (Range<Integer> range : characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)) {
            int lower = range.getLower();
            int upper = range.getUpper();
            if (lower == fps && upper == fps) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates an instance of a {@link Camera} with the specified parameters by locating and validating
     * a suitable Android camera device.
     * 
     * The method performs the following steps:
     * Retrieves a {@link CameraManager} instance from the provided {@code context}
     * Search for a {@code CameraDevice} which supports a targeted FPS of 30 using specified camera location and optional flash requirement.
     * Resolves a supported VGA resolution {@code Size} from the selected camera device
     * Adjusts the configured resolution orientation if the device is in portrait mode
     * Builds a {@code CameraConfig} with relevant parameters
     * Instantiates a {@link Camera2Camera} with all necessary configuration
     *
     * @param context            The Android {@link Context} used to access the system camera service.
     * @param cameraLocation     The physical location of the camera (e.g., {@code FRONT} or {@code BACK}).
     * @param supportFlash       Whether the selected camera must support flash (torch).
     * @param orientationSource  The source of current device orientation.
     * @param deviceOrientation  The current orientation of the device.
     * @param measurementMode    The measurement mode to configure the camera.
     * @param optionalMap        Optional configuration parameters.
     * @return A configured {@link Camera} instance ready for use.
     * @throws HealthMonitorException if camera service is unavailable, camera ID cannot be resolved, resolution is unsupported, or configuration fails due to camera access issues.
     */
    public static Camera create(Context context, CameraLocation cameraLocation, boolean supportFlash, DeviceOrientationSource orientationSource, DeviceOrientation deviceOrientation, MeasurementMode measurementMode, OptionalMap optionalMap) throws HealthMonitorException {
        CameraManager cameraManager = context.getSystemService(CameraManager.class);
        if (cameraManager == null)
            throw new HealthMonitorException("CAMERA", 1001);

        // The 30 here must equal the fps given to CameraConfig below, since only this value was
        // checked against the device ranges.
        String cameraId = findCameraId(cameraManager, cameraLocation, supportFlash, 30);
        if (cameraId == null)
            throw new HealthMonitorException("CAMERA", 1001);

        Size frameSize = findVgaSize(cameraManager, cameraId);
        if (frameSize == null)
            throw new HealthMonitorException("CAMERA", 1001);

        // The configured resolution is rotated for portrait; the capture itself keeps the sensor's size.
        Size configSize = deviceOrientation == DeviceOrientation.PORTRAIT || deviceOrientation == DeviceOrientation.PORTRAIT_UPSIDE_DOWN
                ? new Size(frameSize.getHeight(), frameSize.getWidth()) : frameSize;

        CameraConfig config;
        try {
            // The config carries the possibly rotated configSize, while Camera2Camera below gets
            // the unrotated frameSize for its ImageReader.
            config = new CameraConfig(cameraLocation == CameraLocation.BACK ? BACK_CAMERA_SDK_ID : FRONT_CAMERA_SDK_ID,
                    CameraType.RGB,
                    30,
                    cameraLocation,
                    configSize,
                    FrameSensorsMetadata.version,
                    FrameSensorsMetadata.csvTitles,
                    measurementMode,
                    deviceOrientation,
                    cameraManager.getCameraCharacteristics(cameraId));
        } catch (CameraAccessException e) {
            throw new HealthMonitorException("CAMERA", 1002);
        }

        return new Camera2Camera(context, config, cameraId, frameSize, orientationSource, optionalMap);
    }
}
