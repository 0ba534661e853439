/*
 * LFHF vital sign: a Double value under fixed type code 524288.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class VitalSignLFHF extends TypedVitalSign<Double> {

    public VitalSignLFHF(Double value) {
        super(524288, value);
    }
}
