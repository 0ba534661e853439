/*
 * Immutable holder for a single double ambience value, set once at construction.
 */
package ai.velteren.sdk.processing;

public class AmbienceData {

    private final double value;

    public AmbienceData(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
