/*
 * Pairs final vital-sign results with a measurement error code held as a boxed Integer, so it can
 * be null. Both are set once, by a package-private constructor.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.api.vital_signs.VitalSignsResults;

public class MeasurementResults {
    private final VitalSignsResults vitalSignsResults;
    private final Integer measurementError;

    MeasurementResults(VitalSignsResults vitalSignsResults, Integer measurementError) {
        this.vitalSignsResults = vitalSignsResults;
        this.measurementError = measurementError;
    }

    public Integer getMeasurementError() {
        return measurementError;
    }

    public VitalSignsResults getVitalSignsResults() {
        return vitalSignsResults;
    }
}
