/*
 * SNS index vital sign: a Double value under fixed type code 32768.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class VitalSignSNSIndex extends TypedVitalSign<Double> {

    public VitalSignSNSIndex(Double value) {
        super(32768, value);
    }
}
