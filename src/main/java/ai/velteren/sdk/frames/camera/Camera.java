/*
 * Listeners are registered on the camera, which is then opened (open may throw
 * HealthMonitorException) and closed; its config, sensor orientation and state can be read, and it
 * controls the torch and the restart of frame timestamps.
 */
package ai.velteren.sdk.frames.camera;

import ai.velteren.sdk.api.HealthMonitorException;

/**
 * A device camera delivering frames and errors to its listener.
 */
public interface Camera {

    void addListener(CameraListener listener);

    void removeListener(CameraListener listener);

    CameraConfig getConfig();

    /**
     * The sensor orientation in degrees: 0, 90, 180 or 270.
     */
    int getCameraOffset();

    CameraState getState();

    void open() throws HealthMonitorException;

    void close();

    /**
     * Activating restarts the frame timestamps from zero at the next frame.
     */
    void setTimestampState(boolean isActive);

    void startTorch();

    void stopTorch();
}
