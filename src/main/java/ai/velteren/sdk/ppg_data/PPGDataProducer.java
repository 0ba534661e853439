/*
 * A PPG sample source: consumers are added and removed, start and stop run it, and its configs
 * tell which sensors it streams, a null accelerometer or gyroscope config meaning that sensor is
 * not streamed.
 */
package ai.velteren.sdk.ppg_data;

import ai.velteren.sdk.ppg_data.ppg_device.PPGSensorConfig;

/**
 * A source of PPG (and optionally accelerometer and gyroscope) samples for a session.
 */
public interface PPGDataProducer {
    void addConsumer(PPGDataConsumer consumer);

    void removeConsumer(PPGDataConsumer consumer);

    /**
     * Null when the producer streams no accelerometer data.
     */
    AccelerometerConfig getAccelerometerConfig();

    /**
     * Null when the producer streams no gyroscope data.
     */
    GyroscopeConfig getGyroscopeConfig();

    PPGSensorConfig getPPGSensorConfig();

    /**
     * Enabling starts a new time base for the samples; while disabled no samples are timed.
     */
    void setTimestampEnabled(boolean enabled);

    void start();

    void stop();
}
