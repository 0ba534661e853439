package extractors;

import ai.velteren.sdk.ppg_data.GyroscopeData;

import java.util.function.ToDoubleFunction;

/**
 * Reads the Z axis of a gyroscope sample.
 */
public class GyroscopeZExtractor implements ToDoubleFunction<GyroscopeData> {
    @Override
    public double applyAsDouble(GyroscopeData data) {
        return data.getZ();
    }
}
