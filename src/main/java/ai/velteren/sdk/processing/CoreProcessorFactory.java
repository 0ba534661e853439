/*
 * Chooses the results-time thresholds for a measurement mode and always wraps them, together with
 * the driver, in a DefaultSDKProcessor.
 */
package ai.velteren.sdk.processing;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.session.MeasurementMode;

public abstract class CoreProcessorFactory {

    public static SDKProcessor create(SDKDriver driver, MeasurementMode measurementMode) throws HealthMonitorException {
        SDKProcessor processor;
        // PPG_DEVICE gets PolarResultsTimeThresholds, FINGER gets FingerResultsTimeThresholds, and
        // every other mode gets the default table. A null mode throws NullPointerException at the
        // switch.
        switch (measurementMode) {
            case PPG_DEVICE:
                processor = new DefaultSDKProcessor(driver, new PolarResultsTimeThresholds());
                break;
            case FINGER:
                processor = new DefaultSDKProcessor(driver, new FingerResultsTimeThresholds());
                break;
            default:
                processor = new DefaultSDKProcessor(driver, new DefaultResultsTimeThresholds());
        }
        return processor;
    }

}
