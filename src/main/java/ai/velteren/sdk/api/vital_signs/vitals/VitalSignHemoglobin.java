/*
 * Hemoglobin vital sign: a Double value under fixed type code 1048576.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class VitalSignHemoglobin extends TypedVitalSign<Double> {

    public VitalSignHemoglobin(Double value) {
        super(1048576, value);
    }
}
