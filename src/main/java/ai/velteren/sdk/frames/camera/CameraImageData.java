package ai.velteren.sdk.frames.camera;

import android.media.Image;

import frames.FrameSensorsMetadata;

/**
 * Encapsulates data from a single camera frame, including the image, associated metadata, configuration, and timestamp.
 * 
 */
public class CameraImageData {

    /**
     * The Image is closed by the reader callback once onCameraImage returns, so it must not be
     * used after that call.
     */
    private final Image image;
    private final CameraConfig cameraConfig;
    /**
     * Seconds since timing was last activated; 0.0 for frames delivered while timing is inactive.
     */
    private final double timestamp;
    /**
     * Paired with the image by its capture's sensor timestamp, so it may be null when that capture
     * result was not queued.
     */
    private final FrameSensorsMetadata frameMetadata;

    /**
     * Constructs a {@code CameraImageData} instance.
     *
     * @param image          The captured image frame.
     * @param cameraConfig   The configuration of the camera.
     * @param timestamp      The timestamp of the frame in seconds.
     * @param frameMetadata  Sensor and capture metadata associated with the frame, or {@code null} if not available.
     */
    public CameraImageData(Image image, CameraConfig cameraConfig, double timestamp, FrameSensorsMetadata frameMetadata) {
        this.image = image;
        this.cameraConfig = cameraConfig;
        this.timestamp = timestamp;
        this.frameMetadata = frameMetadata;
    }

    /**
     * @return The configuration of the camera that produced this frame.
     */
    public CameraConfig getCameraConfig() {
        return cameraConfig;
    }

    /**
     * @return The metadata for the frame, or {@code null} if unavailable.
     */
    public FrameSensorsMetadata getFrameMetadata() {
        return frameMetadata;
    }

    /**
     * @return The image frame captured by the camera.
     */
    public Image getImage() {
        return image;
    }

    /**
     * @return The timestamp of the frame, in seconds.
     */
    public double getTimestamp() {
        return timestamp;
    }
}
