package extractors;

import ai.velteren.sdk.ppg_data.AccelerometerData;

import java.util.function.ToDoubleFunction;

/**
 * Reads the Y axis of an accelerometer sample.
 */
public class AccelerometerYExtractor implements ToDoubleFunction<AccelerometerData> {
    @Override
    public double applyAsDouble(AccelerometerData data) {
        return data.getY();
    }
}
