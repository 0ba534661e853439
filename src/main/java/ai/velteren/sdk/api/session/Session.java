/*
 * Handle of a measurement session: its current state, a timed start, stop and terminate.
 */
package ai.velteren.sdk.api.session;

public interface Session {
    SessionState getState();

    /**
     * Starts a measurement that stops by itself after the given time.
     */
    void start(long timeoutInSeconds);

    void stop();

    void terminate();
}
