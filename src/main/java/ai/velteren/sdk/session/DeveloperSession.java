/*
 * Extends Session with a pair of calls that switch the camera torch on and off.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.api.session.Session;

/**
 * A camera session in development mode. The torch can be switched while the session is READY.
 */
public interface DeveloperSession extends Session {

    void startTorch();

    void stopTorch();
}
