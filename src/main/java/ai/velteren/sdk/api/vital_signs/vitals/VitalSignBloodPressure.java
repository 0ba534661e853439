/*
 * Blood-pressure vital sign that passes type code 64 and carries a BloodPressure pair.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class VitalSignBloodPressure extends TypedVitalSign<BloodPressure> {

    public VitalSignBloodPressure(BloodPressure value) {
        super(64, value);
    }
}
