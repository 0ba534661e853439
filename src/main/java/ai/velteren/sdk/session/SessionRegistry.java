/*
 * Tracks every session the factories create, guarded by a private lock, so creation can refuse
 * while any of them is not terminated.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.api.session.Session;
import ai.velteren.sdk.api.session.SessionState;

import java.util.ArrayList;
import java.util.List;

abstract class SessionRegistry {
    private static final Object lock = new Object();
    private static final List<Session> sessions = new ArrayList<>();

    static void register(Session session) {
        synchronized (lock) {
            sessions.add(session);
        }
    }

    /**
     * Entries are never removed, and an empty registry counts as all terminated.
     */
    static boolean allTerminated() {
        synchronized (lock) {
            for (Session session : sessions) {
                if (session.getState() != SessionState.TERMINATED)
                    return false;
            }
            return true;
        }
    }
}
