/*
 * SD2 vital sign: an Integer value under fixed type code 2048.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class VitalSignSD2 extends TypedVitalSign<Integer> {

    public VitalSignSD2(Integer value) {
        super(2048, value);
    }
}
