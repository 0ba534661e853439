/*
 * SNS zone vital sign: an SNSZone value under fixed type code 65536.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class VitalSignSNSZone extends TypedVitalSign<SNSZone> {

    public VitalSignSNSZone(SNSZone value) {
        super(65536, value);
    }
}
