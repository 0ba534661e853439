/*
 * Tracks device orientation from the accelerometer. The constructor registers a listener that
 * stores each reading's three axes and snaps them to 0, 90, 180 or 270 degrees. The getters return
 * the latest stored values until release unregisters the listener.
 */
package ai.velteren.sdk.preprocessing;

import ai.velteren.sdk.api.images.DeviceOrientation;
import ai.velteren.sdk.internal.OrientationAxisInfo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Implementation for accelerometer based {@link DeviceOrientationSource}.
 *
 */
public class DeviceOrientationAccelerometerSource implements DeviceOrientationSource {
    private final SensorManager sensorManager;
    private final SensorEventListener sensorListener = new AccelerometerListener();

    private float axisX, axisY, axisZ;
    /**
     * Stays 0 until a reading falls into one of the four bands in onSensorChanged.
     */
    private int angle = 0;

    public DeviceOrientationAccelerometerSource(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public OrientationAxisInfo getAxisInfo() {
        return new OrientationAxisInfo(axisX, axisY, axisZ);
    }

    @Override
    public DeviceOrientation getOrientation() {
        return DeviceOrientation.fromAngle(angle);
    }

    @Override
    public int getOrientationAngle() {
        return angle;
    }

    @Override
    public void release() {
        sensorManager.unregisterListener(sensorListener);
    }

    private class AccelerometerListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            axisX = sensorEvent.values[0];
            axisY = sensorEvent.values[1];
            axisZ = sensorEvent.values[2];
            // Readings are in m/s², so 5 is about half of gravity: the axis carrying gravity must
            // exceed 5 in magnitude while the other stays within ±5. Upright portrait puts gravity
            // on +Y and gives 0. A pose that leaves both axes inside ±5, such as lying flat,
            // matches no branch and keeps the previous angle.
            if (axisX < 5 && axisX > -5 && axisY > 5) {
                angle = 0;
            } else if (axisX < -5 && axisY < 5 && axisY > -5) {
                angle = 90;
            } else if (axisX < 5 && axisX > -5 && axisY < -5) {
                angle = 180;
            } else if (axisX > 5 && axisY < 5 && axisY > -5) {
                angle = 270;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
