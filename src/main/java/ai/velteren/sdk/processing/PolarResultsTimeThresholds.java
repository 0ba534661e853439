/*
 * Threshold lookup for the PPG_DEVICE mode. Its table has the same keys and values as
 * DefaultResultsTimeThresholds, and unmatched flags return 50.
 */
package ai.velteren.sdk.processing;

import ai.velteren.sdk.api.vital_signs.VitalSignType;

import java.util.HashMap;
import java.util.Map;

public class PolarResultsTimeThresholds implements ResultsTimeThresholds {

    /**
     * Static, populated once in the class initializer below and only read after that.
     */
    private static final Map<Integer, Long> thresholds = new HashMap<>();

    // keys are vital sign type flags
    static {
        thresholds.put(1, 20L);
        thresholds.put(4, 35L);
        thresholds.put(2, 37L);
        thresholds.put(8, 35L);
        thresholds.put(16, 50L);
        thresholds.put(128, 50L);
        thresholds.put(64, 35L);
        thresholds.put(32, 50L);
        thresholds.put(256, 35L);
        thresholds.put(512, 35L);
        thresholds.put(1024, 50L);
        thresholds.put(2048, 50L);
        thresholds.put(4096, 37L);
        thresholds.put(8192, 50L);
        thresholds.put(16384, 50L);
        thresholds.put(32768, 50L);
        thresholds.put(65536, 50L);
        thresholds.put(131072, 20L);
        thresholds.put(262144, 20L);
        thresholds.put(524288, 50L);
        thresholds.put(1048576, 50L);
        thresholds.put(2097152, 50L);
    }

    @Override
    public long getThreshold(@VitalSignType int vitalSignType) {
        // A flag combination such as 3 has no entry, so it gets 50; a single flag such as 8
        // returns its own entry, 35.
        return thresholds.get(vitalSignType) != null ?
                thresholds.get(vitalSignType) :
                50;
    }
}
