/*
 * States a session reports; SessionLogger logs each by name and stops its logs on TERMINATED.
 */
package ai.velteren.sdk.api.session;

public enum SessionState {
    INITIALIZING, READY, STARTING, PROCESSING, STOPPING, TERMINATING, TERMINATED
}
