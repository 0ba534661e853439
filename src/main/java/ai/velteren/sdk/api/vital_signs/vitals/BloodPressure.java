/*
 * Immutable pair of systolic and diastolic readings, stored as plain ints with no range check and
 * read back through two getters.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public class BloodPressure {
    private final int systolic;
    private final int diastolic;

    public BloodPressure(int systolic, int diastolic) {
        this.systolic = systolic;
        this.diastolic = diastolic;
    }

    public int getDiastolic() {
        return diastolic;
    }

    public int getSystolic() {
        return systolic;
    }
}
