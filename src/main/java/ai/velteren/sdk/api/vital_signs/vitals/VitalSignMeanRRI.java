/*
 * Mean RRI vital sign: an Integer value under type code 256, with an optional confidence.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

import ai.velteren.sdk.api.vital_signs.VitalSignConfidence;

public class VitalSignMeanRRI extends TypedVitalSign<Integer> {
    private final VitalSignConfidence confidence;

    /**
     * Delegates with a null confidence, so getConfidence may return null.
     */
    public VitalSignMeanRRI(Integer value) {
        this(value, null);
    }

    public VitalSignMeanRRI(Integer value, VitalSignConfidence confidence) {
        super(256, value);
        this.confidence = confidence;
    }

    public VitalSignConfidence getConfidence() {
        return confidence;
    }
}
