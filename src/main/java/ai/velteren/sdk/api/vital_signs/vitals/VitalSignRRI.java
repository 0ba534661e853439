/*
 * Carries a list of RRI samples under type code 32 with a confidence; the list reference is stored
 * as passed, without copying.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

import ai.velteren.sdk.api.vital_signs.VitalSignConfidence;

import java.util.List;

public class VitalSignRRI extends TypedVitalSign<List<RRI>> {
    private final VitalSignConfidence confidence;

    public VitalSignRRI(List<RRI> value, VitalSignConfidence confidence) {
        super(32, value);
        this.confidence = confidence;
    }

    public VitalSignConfidence getConfidence() {
        return confidence;
    }
}
