/*
 * Handles one SessionMessage; it is registered for a message type through
 * SessionMessageDispatcher.addConsumer.
 */
package ai.velteren.sdk.session.dispatcher;

public interface SessionMessageConsumer {

    void consume(SessionMessage message);
}
