package ai.velteren.sdk.frames.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Utility class for reading ambient light values using the device's built-in light sensor.
 * 
 */
class LightSensorReader implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor lightSensor;
    /**
     * Stays 0 until the first sensor event; it keeps the last reading after unregister.
     */
    private float lightValue;

    /**
     * Constructs a new {@code LightSensorReader} using the context to access the system light sensor.
     *
     * @param context The Android context used to access {@link SensorManager}.
     */
    LightSensorReader(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // May be null on devices without a light sensor.
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    }

    /**
     * Returns the latest ambient light reading (in lux) from the light sensor.
     *
     * @return The ambient light level in lux.
     */
    float getLightValue() {
        return lightValue;
    }

    /**
     * Registers this listener to receive light sensor events at a normal sampling rate.
     */
    void register() {
        // Readings update lightValue only between register and unregister.
        sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Unregisters this listener from receiving light sensor events.
     */
    void unregister() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Called when the accuracy of the sensor changes (unused in this implementation).
     *
     * @param sensor   The sensor being monitored.
     * @param accuracy The new sensor accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Called when the sensor detects new data. Updates the internal {@code lightValue} if the event is from a light sensor.
     *
     * @param event The sensor event containing updated values.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            // For TYPE_LIGHT, values[0] holds the ambient light level in lux.
            lightValue = event.values[0]; // Ambient light in lux
        }
    }
}
