/*
 * HemoglobinA1C vital sign: a Double value under fixed type code 2097152.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class VitalSignHemoglobinA1C extends TypedVitalSign<Double> {
    public VitalSignHemoglobinA1C(Double value) {
        super(2097152, value);
    }
}
