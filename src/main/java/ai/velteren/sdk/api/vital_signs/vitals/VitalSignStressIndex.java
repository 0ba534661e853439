/*
 * Stress-index vital sign: an Integer value under fixed type code 128.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class VitalSignStressIndex extends TypedVitalSign<Integer> {

    public VitalSignStressIndex(Integer value) {
        super(128, value);
    }
}
