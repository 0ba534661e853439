/*
 * Both methods declare their arguments @NonNull. A consumer is registered under one
 * SessionMessageType, and onMessage receives each message to route.
 */
package ai.velteren.sdk.session.dispatcher;

import androidx.annotation.NonNull;

/**
 * Hands each session message to the consumers added for its type.
 */
public interface SessionMessageDispatcher {

    void addConsumer(@NonNull SessionMessageType type, @NonNull SessionMessageConsumer consumer);

    void onMessage(@NonNull SessionMessage message);
}
