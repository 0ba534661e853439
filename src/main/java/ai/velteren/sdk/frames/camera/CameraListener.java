/*
 * Callbacks of a Camera: errors, each image, the end of a timestamp reset and every camera state
 * change.
 */
package ai.velteren.sdk.frames.camera;

import ai.velteren.sdk.api.alerts.ErrorData;

public interface CameraListener {

    void onCameraError(ErrorData error);

    void onCameraImage(CameraImageData imageData);

    /**
     * Called at the first frame after timestamps were activated.
     */
    void onCameraResetCompleted();

    void onCameraStateChange(CameraState cameraState);
}
