package ai.velteren.sdk.session;

import ai.velteren.sdk.api.session.Session;

/**
 * A PPG device session in development mode.
 */
public interface PPGDeviceDeveloperSession extends Session {
}
