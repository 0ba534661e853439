package ai.velteren.sdk.session.prerequisites;

import ai.velteren.sdk.api.HealthMonitorException;

/**
 * A condition the device must meet before a measurement starts.
 */
public interface SessionPrerequisite {

    /**
     * Throws when the condition is not met.
     */
    void verifyCanProcess() throws HealthMonitorException;
}
