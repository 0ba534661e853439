/*
 * Callbacks through which a FramesProducer reports readiness, the end of a timestamp reset, errors
 * and each frame as BitmapImageData.
 */
package ai.velteren.sdk.frames;

import ai.velteren.sdk.api.alerts.ErrorData;

/**
 * Receives the events of a {@link FramesProducer}.
 */
public interface FramesConsumer {

    void onFramesProducerReady();

    void onFramesProducerResetCompleted();

    void onFramesProducerError(ErrorData errorData);

    void onFramesProducerConsume(BitmapImageData imageData);
}
