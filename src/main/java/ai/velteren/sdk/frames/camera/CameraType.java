package ai.velteren.sdk.frames.camera;

/**
 * Represents the type of camera sensor available on the device.
 */
public enum CameraType {

    /**
     * Standard RGB color camera.
     */
    RGB,

    /**
     * Infrared (IR) camera.
     */
    IR
}
