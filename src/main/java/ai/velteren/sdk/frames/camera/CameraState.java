package ai.velteren.sdk.frames.camera;

/**
 * Represents the current lifecycle state of a {@link Camera}.
 */
public enum CameraState {

    /**
     * Initial state. The camera has been constructed but not yet opened.
     */
    INIT,

    /**
     * The camera is open and actively streaming frames.
     */
    OPENED,

    /**
     * The camera has been closed and is released.
     */
    CLOSED
}
