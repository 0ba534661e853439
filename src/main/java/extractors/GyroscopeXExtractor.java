package extractors;

import ai.velteren.sdk.ppg_data.GyroscopeData;

import java.util.function.ToDoubleFunction;

/**
 * Reads the X axis of a gyroscope sample.
 */
public class GyroscopeXExtractor implements ToDoubleFunction<GyroscopeData> {
    @Override
    public double applyAsDouble(GyroscopeData data) {
        return data.getX();
    }
}
