/*
 * Holds a measurement's vital signs and finds one by type with a linear scan.
 */
package ai.velteren.sdk.api.vital_signs;

import java.util.List;

/**
 * Final results of a measurement; the list is kept as given.
 */
public class VitalSignsResults {
    private final List<VitalSign> results;

    public VitalSignsResults(List<VitalSign> results) {
        this.results = results;
    }

    /**
     * @return the result of the given type, or null when the measurement gave none.
     */
    public VitalSign getResult(@VitalSignType int type) {
        // Returns the first match, so when the list holds a type twice, the later entry is never
        // returned.
        for (VitalSign result : results) {
            if (result.getType() == type) {
                return result;
            }
        }
        return null;
    }
}
