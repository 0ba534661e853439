/*
 * Immutable value that carries a SessionMessageType and an optional untyped payload to the
 * dispatcher's consumers; the one-argument constructor sets the payload to null, so getData
 * returns null for such messages.
 */
package ai.velteren.sdk.session.dispatcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SessionMessage {
    private final SessionMessageType type;
    private final Object data;

    public SessionMessage(SessionMessageType type) {
        this.type = type;
        this.data = null;
    }

    public SessionMessage(SessionMessageType type, Object data) {
        this.type = type;
        this.data = data;
    }

    @Nullable
    public Object getData() {
        return data;
    }

    @NonNull
    public SessionMessageType getType() {
        return type;
    }
}
