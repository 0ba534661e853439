/*
 * Pulse-rate vital sign: an Integer value under type code 1, with an optional confidence.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

import ai.velteren.sdk.api.vital_signs.VitalSignConfidence;

public class VitalSignPulseRate extends TypedVitalSign<Integer> {
    private final VitalSignConfidence confidence;

    /**
     * Delegates with a null confidence, so getConfidence may return null.
     */
    public VitalSignPulseRate(Integer value) {
        this(value, null);
    }

    public VitalSignPulseRate(Integer value, VitalSignConfidence confidence) {
        super(1, value);
        this.confidence = confidence;
    }

    public VitalSignConfidence getConfidence() {
        return confidence;
    }
}
