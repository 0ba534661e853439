/*
 * Oxygen-saturation vital sign: an Integer value under fixed type code 4.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class VitalSignOxygenSaturation extends TypedVitalSign<Integer> {

    public VitalSignOxygenSaturation(Integer value) {
        super(4, value);
    }
}
