package ai.velteren.sdk.frames.camera;

import ai.velteren.sdk.api.images.DeviceOrientation;
import ai.velteren.sdk.session.MeasurementMode;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;
import android.util.SizeF;

/**
 * Camera configuration parameters.
 * 
 * <p>
 * Encapsulates all relevant properties for a physical RGB camera (a camera on the back/front of the device),
 * including identification, resolution, FPS, measurement mode, and intrinsic sensor characteristics.
 * 
 */
public class CameraConfig {

    /**
     * Holds the SDK-level id chosen by CameraFactory ("front_camera" or "back_camera"), not the
     * Camera2 device id used to open the camera.
     */
    private final String cameraId;
    private final CameraType cameraType;
    private final int fps;
    private final CameraLocation cameraLocation;
    /**
     * In portrait CameraFactory passes this with width and height swapped, so a 640x480 capture is
     * configured as 480x640.
     */
    private final Size frameResolution;
    private final int metadataVersion;
    private final String metadataTitles;
    private final MeasurementMode measurementMode;
    private final DeviceOrientation deviceOrientation;

    //intrinsics
    private final Size pixelArraySize;
    /**
     * Each intrinsic may be null when the device does not report its key; the getters map null to
     * -1.0.
     */
    private final SizeF physicalSize;
    private final float[] focalLengths;

    /**
     * Constructs {@code CameraConfig} from camera metadata and configuration parameters.
     *
     * @param cameraId           Unique camera identifier.
     * @param cameraType         Type of sensor (RGB or IR).
     * @param fps                Target frames per second.
     * @param cameraLocation     Location of the camera (front or back).
     * @param frameResolution    Selected output image resolution.
     * @param metadataVersion    Version of frame metadata.
     * @param metadataTitles     CSV headers for metadata fields.
     * @param measurementMode    The measurement mode.
     * @param deviceOrientation  Current device orientation.
     * @param characteristics    Native camera characteristics used to extract intrinsic parameters.
     */
    public CameraConfig(String cameraId, CameraType cameraType, int fps, CameraLocation cameraLocation, Size frameResolution, int metadataVersion, String metadataTitles, MeasurementMode measurementMode, DeviceOrientation deviceOrientation, CameraCharacteristics characteristics) {
        this.cameraId = cameraId;
        this.cameraType = cameraType;
        this.fps = fps;
        this.cameraLocation = cameraLocation;
        this.frameResolution = frameResolution;
        this.metadataVersion = metadataVersion;
        this.metadataTitles = metadataTitles;
        this.measurementMode = measurementMode;
        this.deviceOrientation = deviceOrientation;

        //intrinsics values
        pixelArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
        physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
    }

    /**
     * @return The camera ID. 
     */
    public String getCameraId() {
        return cameraId;
    }

    /**
     * @return {@code FRONT} or {@code BACK}, depending on camera location.
     */
    public CameraLocation getCameraLocation() {
        return cameraLocation;
    }

    /**
     * @return The type of camera (e.g., {@code RGB}).
     */
    public CameraType getCameraType() {
        return cameraType;
    }

    /**
     * @return The device orientation at the time of configuration.
     */
    public DeviceOrientation getDeviceOrientation() {
        return deviceOrientation;
    }

    /**
     * @return The target frames-per-second used during capture.
     */
    public int getFps() {
        return fps;
    }

    /**
     * @return The frame resolution used for image acquisition.
     */
    public Size getFrameResolution() {
        return frameResolution;
    }

    /**
     * Returns the first (primary) focal length of the camera lens.
     *
     * @return The lens' focal length in mm, or {@code -1.0} if values are unavailable.
     */
    public double getLensFocalLength() {
        // Only the first listed focal length is reported; a null or empty array gives -1.0 so
        // "unknown" is distinguishable from a real length.
        return (focalLengths == null || focalLengths.length == 0) ? -1.0 : focalLengths[0];
    }

    /**
     * @return The measurement mode in which this camera configuration is used.
     */
    public MeasurementMode getMeasurementMode() {
        return measurementMode;
    }

    /**
     * @return Metadata field titles in CSV format.
     */
    public String getMetadataTitles() {
        return metadataTitles;
    }

    /**
     * @return Metadata structure version.
     */
    public int getMetadataVersion() {
        return metadataVersion;
    }

    /**
     * @return Physical height of the camera sensor in mm, or {@code -1.0} if unavailable.
     */
    public double getSensorInfoPhysicalHeight() {
        return physicalSize == null ? -1.0 : physicalSize.getHeight();
    }

    /**
     * @return Physical width of the camera sensor in mm, or {@code -1.0} if unavailable.
     */
    public double getSensorInfoPhysicalWidth() {
        return physicalSize == null ? -1.0 : physicalSize.getWidth();
    }

    /**
     * @return Pixel array height (full sensor resolution) in pixels, or {@code -1.0} if unavailable.
     */
    public double getSensorInfoPixelArrayHeight() {
        // Pixel counts are widened to double so the -1.0 sentinel fits the same return type as the
        // physical sizes.
        return pixelArraySize == null ? -1.0 : pixelArraySize.getHeight();
    }

    /**
     * @return Pixel array width (full sensor resolution) in pixels, or {@code -1.0} if unavailable.
     */
    public double getSensorInfoPixelArrayWidth() {
        return pixelArraySize == null ? -1.0 : pixelArraySize.getWidth();
    }
}
