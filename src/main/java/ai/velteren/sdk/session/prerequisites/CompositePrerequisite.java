/*
 * Runs a list of prerequisites in order and stops at the first one that throws, so its
 * HealthMonitorException reaches the caller and later checks are skipped; an empty list passes.
 */
package ai.velteren.sdk.session.prerequisites;

import ai.velteren.sdk.api.HealthMonitorException;

import androidx.annotation.NonNull;

import java.util.List;

class CompositePrerequisite implements SessionPrerequisite {
    private final List<SessionPrerequisite> prerequisites;

    CompositePrerequisite(@NonNull List<SessionPrerequisite> prerequisites) {
        this.prerequisites = prerequisites;
    }

    public void verifyCanProcess() throws HealthMonitorException {
        for (SessionPrerequisite prerequisite : prerequisites) {
            prerequisite.verifyCanProcess();
        }
    }
}
