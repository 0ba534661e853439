/*
 * PNS zone vital sign: a PNSZone value under fixed type code 16384.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class VitalSignPNSZone extends TypedVitalSign<PNSZone> {

    public VitalSignPNSZone(PNSZone value) {
        super(16384, value);
    }
}
