/*
 * Respiration-rate vital sign: an Integer value under type code 2, with an optional confidence.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

import ai.velteren.sdk.api.vital_signs.VitalSignConfidence;

public class VitalSignRespirationRate extends TypedVitalSign<Integer> {
    private final VitalSignConfidence confidence;

    /**
     * Delegates with a null confidence, so getConfidence may return null.
     */
    public VitalSignRespirationRate(Integer value) {
        this(value, null);
    }

    public VitalSignRespirationRate(Integer value, VitalSignConfidence confidence) {
        super(2, value);
        this.confidence = confidence;
    }

    public VitalSignConfidence getConfidence() {
        return confidence;
    }
}
