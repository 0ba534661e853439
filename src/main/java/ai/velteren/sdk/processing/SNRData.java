/*
 * Immutable wrapper for one double value named SNR, set at construction.
 */
package ai.velteren.sdk.processing;

public class SNRData {

    private final double value;

    public SNRData(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
