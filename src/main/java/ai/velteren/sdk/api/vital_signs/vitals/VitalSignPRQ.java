/*
 * PRQ vital sign: a Double value under type code 4096 plus a confidence, which has no default and
 * is stored as given.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

import ai.velteren.sdk.api.vital_signs.VitalSignConfidence;

public class VitalSignPRQ extends TypedVitalSign<Double> {
    private final VitalSignConfidence confidence;
    public VitalSignPRQ(Double value, VitalSignConfidence confidence) {
        super(4096, value);
        this.confidence = confidence;
    }

    public VitalSignConfidence getConfidence() {
        return confidence;
    }
}
