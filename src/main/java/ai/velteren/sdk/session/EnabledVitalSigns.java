/*
 * Holds a set of vital-sign types as a bit mask in a long: each type value acts as a flag, the
 * list constructor ORs them together, and isEnabled tests one flag.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.api.vital_signs.VitalSignType;

import java.util.List;

public class EnabledVitalSigns {
    private final long enabledVitalSigns;

    public EnabledVitalSigns() {
       this.enabledVitalSigns = 0;
    }

    public EnabledVitalSigns(long enabledVitalSigns) {
       this.enabledVitalSigns = enabledVitalSigns;
    }

    public EnabledVitalSigns(List<Integer> enabledVitalSigns) {
        this.enabledVitalSigns = enabledVitalSigns.stream().reduce(0, EnabledVitalSigns::or);
    }

    private static Integer or(Integer mask, Integer flag) {
        return mask | flag;
    }

    public long getEnabledVitalsSigns() {
        return this.enabledVitalSigns;
    }

    public boolean isEnabled(@VitalSignType int vitalSignType) {
        // A non-zero AND means enabled: mask 5 with type 4 gives 4, true; with type 2 it gives 0,
        // false.
        return (this.enabledVitalSigns & vitalSignType) > 0;
    }
}
