/*
 * PNS index vital sign: a Double value under fixed type code 8192.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class VitalSignPNSIndex extends TypedVitalSign<Double> {

    public VitalSignPNSIndex(Double value) {
        super(8192, value);
    }
}
