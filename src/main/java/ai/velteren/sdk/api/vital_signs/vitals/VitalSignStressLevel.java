/*
 * Stress-level vital sign: a StressLevel value under fixed type code 16.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class VitalSignStressLevel extends TypedVitalSign<StressLevel> {

    public VitalSignStressLevel(StressLevel value) {
        super(16, value);
    }
}
