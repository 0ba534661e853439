/*
 * Builds a session's folder path from a base path and an optional instance id.
 */
package ai.velteren.sdk.logging;

import java.io.File;

/**
 * A session's folder: the instance's folder inside the base folder, or the base folder itself
 * when there is no instance id.
 */
public class SessionFolder {

    private final String basePath;
    private final String instanceId;

    public SessionFolder(String basePath, String instanceId) {
        this.basePath = basePath;
        this.instanceId = instanceId;
    }

    public String getFullPath() {
        // With the base "/logs" and the instance "i1" the path is "/logs/i1"; with a null instance
        // it is "/logs".
        return instanceId != null ? basePath + File.separator + instanceId : basePath;
    }
}
