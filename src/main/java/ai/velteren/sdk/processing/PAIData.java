/*
 * Immutable wrapper for one double value named PAI, set at construction.
 */
package ai.velteren.sdk.processing;

public class PAIData {

    private final double value;

    public PAIData(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
