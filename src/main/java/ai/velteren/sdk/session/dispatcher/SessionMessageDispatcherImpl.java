/*
 * Routes each SessionMessage to the consumers registered for its type. addConsumer keeps one list
 * per type in a HashMap, and onMessage looks up the message's type and calls each listed consumer
 * in the order it was added, on the caller's thread, with no synchronization on the map or lists.
 */
package ai.velteren.sdk.session.dispatcher;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionMessageDispatcherImpl implements SessionMessageDispatcher {
    private final Map<SessionMessageType, List<SessionMessageConsumer>> consumersByType;

    public SessionMessageDispatcherImpl() {
        this.consumersByType = new HashMap<>();
    }

    @Override
    public void addConsumer(@NonNull final SessionMessageType type, @NonNull SessionMessageConsumer consumer) {
        try {
            // The list is created only the first time a type is seen; a consumer added twice is
            // stored twice and then called twice per message.
            consumersByType.putIfAbsent(type, new ArrayList<>());

            consumersByType.get(type).add(consumer);
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onMessage(@NonNull final SessionMessage message) {
        List<SessionMessageConsumer> consumers = consumersByType.get(message.getType());

        if (consumers == null || consumers.size() == 0) {
            return;
        }

        for (SessionMessageConsumer consumer : consumers) {
            consumer.consume(message);
        }
    }
}
