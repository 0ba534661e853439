/*
 * Consumers are added and removed here, start and stop run the source, and setTimestampEnabled
 * restarts the frames' time base.
 */
package ai.velteren.sdk.frames;

/**
 * Source of frames for a session; its consumers get the frames and its state changes.
 */
public interface FramesProducer {

    void addConsumer(FramesConsumer consumer);

    void removeConsumer(FramesConsumer consumer);

    /**
     * While enabled, frames carry timestamps relative to the first frame after enabling.
     */
    void setTimestampEnabled(boolean enabled);

    void start();

    void stop();
}
