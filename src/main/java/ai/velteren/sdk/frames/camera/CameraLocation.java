package ai.velteren.sdk.frames.camera;

/**
 * Represents the physical location of the camera on the device.
 */
public enum CameraLocation {

    /**
     * Front-facing camera.
     */
    FRONT,

    /**
     * Rear-facing camera.
     */
    BACK
}
