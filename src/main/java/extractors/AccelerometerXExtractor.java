package extractors;

import ai.velteren.sdk.ppg_data.AccelerometerData;

import java.util.function.ToDoubleFunction;

/**
 * Reads the X axis of an accelerometer sample.
 */
public class AccelerometerXExtractor implements ToDoubleFunction<AccelerometerData> {
    @Override
    public double applyAsDouble(AccelerometerData data) {
        return data.getX();
    }
}
