/*
 * Wraps the vital-signs core of one session. A measurement runs between start and stop. Camera
 * frames go to process(CoreProcessData) and device samples go to process(CoreProcessPPGData). The
 * core's output is pulled through pollLicenseMessage and pollMessage rather than pushed. Because
 * terminate leaves the driver unusable, terminateCore, which frees threads blocked in those polls,
 * has to come before it.
 */
package ai.velteren.sdk.processing;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.license.LicenseMessage;
import ai.velteren.sdk.session.EnabledVitalSigns;

/**
 * The vital-signs core of one session.
 */
public interface SDKDriver {

    /**
     * Waits for the core's next licence message; never null.
     */
    LicenseMessage pollLicenseMessage();

    /**
     * The core's next message of the running measurement, or null when there is none yet.
     */
    CoreMessage pollMessage();

    CoreProcessResult process(CoreProcessData processData) throws HealthMonitorException;

    void process(CoreProcessPPGData processData);

    void start(CoreMeasurementData measurementData) throws HealthMonitorException;

    /**
     * Ends the measurement and returns the final results of the given vital signs.
     */
    VitalSignsResults stop(EnabledVitalSigns enabledVitalSigns) throws HealthMonitorException;

    /**
     * Makes the core's pending and later polls return, so that threads waiting on them can end.
     */
    void terminateCore() throws HealthMonitorException;

    /**
     * Releases the core; the driver cannot be used afterwards.
     */
    void terminate();
}
