/*
 * Joins a session folder's path and a measurement folder name into one path.
 */
package ai.velteren.sdk.internal;

import ai.velteren.sdk.logging.SessionFolder;

import java.io.File;

/**
 * A measurement's folder, named by the measurement's start, inside the session folder. Only the
 * path is held; the session creates the folder.
 */
public class MeasurementFolder {

    private final SessionFolder sessionFolder;
    private final String measurementFolderName;

    public MeasurementFolder(SessionFolder sessionFolder, String measurementFolderName) {
        this.sessionFolder = sessionFolder;
        this.measurementFolderName = measurementFolderName;
    }

    /**
     * The name alone, relative to the session folder.
     */
    public String getMeasurementFolderName() {
        return measurementFolderName;
    }

    /**
     * The path is rebuilt on each call from the session folder, so with the session path
     * "/logs/i1" and the name "m1" it is "/logs/i1/m1" where the separator is "/".
     */
    public String getFullPath() {
        return sessionFolder.getFullPath() + File.separator + measurementFolderName;
    }
}
