/*
 * SDNN vital sign: an Integer value under type code 8, paired with a confidence that callers must
 * supply.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

import ai.velteren.sdk.api.vital_signs.VitalSignConfidence;

public class VitalSignSDNN extends TypedVitalSign<Integer> {
    private final VitalSignConfidence confidence;

    public VitalSignSDNN(Integer value, VitalSignConfidence confidence) {
        super(8, value);
        this.confidence = confidence;
    }

    public VitalSignConfidence getConfidence() {
        return confidence;
    }
}
