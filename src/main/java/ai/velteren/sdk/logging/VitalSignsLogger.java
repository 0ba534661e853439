/*
 * Contract that SessionLogger drives for each measurement: start with a directory, log any number
 * of results, then stop to write the file.
 */
package ai.velteren.sdk.logging;

import ai.velteren.sdk.api.vital_signs.VitalSignsResults;

/**
 * Logs vital signs results of a measurement into a directory.
 */
public interface VitalSignsLogger {

    /**
     * Begins a log in the given directory; a null directory leaves the logger as it is.
     */
    void start(String directory);

    /**
     * May be called many times between start and stop, with single live vital signs or with final
     * results.
     */
    void log(VitalSignsResults results);

    /**
     * Writes what was logged since start.
     */
    void stop();
}
