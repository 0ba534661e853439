/*
 * Wellness-index vital sign: an Integer value under fixed type code 131072.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class VitalSignWellnessIndex extends TypedVitalSign<Integer> {

    public VitalSignWellnessIndex(Integer value) {
        super(131072, value);
    }
}
