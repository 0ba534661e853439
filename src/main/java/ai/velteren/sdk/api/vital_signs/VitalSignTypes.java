/*
 * Lists every VitalSignType flag by doubling from 1 to 2097152.
 */
package ai.velteren.sdk.api.vital_signs;

import java.util.ArrayList;
import java.util.List;

public final class VitalSignTypes {
    private VitalSignTypes() {
    }

    /**
     * Every vital sign type, lowest flag first, in a new list that the caller may change.
     */
    public static List<Integer> all() {
        List<Integer> types = new ArrayList<>();
        // Shifting left doubles the flag, 1, 2, 4 and so on up to 2097152, which gives 22 types,
        // the same set VitalSignType allows.
        for (int type = 1; type <= 2097152; type <<= 1) {
            types.add(type);
        }
        return types;
    }
}
