/*
 * RMSSD vital sign: an Integer value under fixed type code 512.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class VitalSignRMSSD extends TypedVitalSign<Integer> {

    public VitalSignRMSSD(Integer value) {
        super(512, value);
    }
}
