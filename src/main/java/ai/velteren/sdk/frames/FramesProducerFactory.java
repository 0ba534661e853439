/*
 * Builds a CameraFramesProducer from a camera and an image preprocessor through one static method;
 * the class holds no state.
 */
package ai.velteren.sdk.frames;

import ai.velteren.sdk.frames.camera.Camera;
import ai.velteren.sdk.preprocessing.ImagePreprocessor;

public abstract class FramesProducerFactory {

    /**
     * The producer does not open the camera; that happens when it is started.
     */
    public static CameraFramesProducer create(Camera camera, ImagePreprocessor imagePreprocessor) {
        return new CameraFramesProducer(camera, imagePreprocessor);
    }
}
