package extractors;

import ai.velteren.sdk.ppg_data.GyroscopeData;

import java.util.function.ToDoubleFunction;

/**
 * Reads the Y axis of a gyroscope sample.
 */
public class GyroscopeYExtractor implements ToDoubleFunction<GyroscopeData> {
    @Override
    public double applyAsDouble(GyroscopeData data) {
        return data.getY();
    }
}
