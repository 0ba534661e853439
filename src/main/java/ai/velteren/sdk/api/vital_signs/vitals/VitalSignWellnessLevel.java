/*
 * Wellness-level vital sign: a WellnessLevel value under fixed type code 262144.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class VitalSignWellnessLevel extends TypedVitalSign<WellnessLevel> {

    public VitalSignWellnessLevel(WellnessLevel value) {
        super(262144, value);
    }
}
