/*
 * SD1 vital sign: an Integer value under fixed type code 1024.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class VitalSignSD1 extends TypedVitalSign<Integer> {

    public VitalSignSD1(Integer value) {
        super(1024, value);
    }
}
