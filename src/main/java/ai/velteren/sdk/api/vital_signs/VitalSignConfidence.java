/*
 * Immutable holder of one int confidence level; nothing here checks or limits its range.
 */
package ai.velteren.sdk.api.vital_signs;

/**
 * The confidence level the core gives a vital sign.
 */
public class VitalSignConfidence {
    private final int level;

    public VitalSignConfidence(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
