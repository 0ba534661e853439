/*
 * Controls one PPG device. It connects and disconnects the device and reads its sensor
 * configurations and current state. The listener that receives the stream is attached through
 * setListener and detached through removeListener.
 */
package ai.velteren.sdk.ppg_data.ppg_device;

import ai.velteren.sdk.ppg_data.AccelerometerConfig;
import ai.velteren.sdk.ppg_data.GyroscopeConfig;

/**
 * A PPG device that streams samples to one {@link PPGDeviceListener}.
 */
public interface PPGSignalDevice {
    void connect();

    void disconnect();

    /**
     * Null when the device streams no accelerometer data.
     */
    AccelerometerConfig getAccelerometerConfig();

    /**
     * Null when the device streams no gyroscope data.
     */
    GyroscopeConfig getGyroscopeConfig();

    PPGSensorConfig getPPGSensorConfig();

    PPGDeviceState getState();

    void removeListener();

    void setListener(PPGDeviceListener listener);

    void setTimestampEnabled(boolean enable);
}
