/*
 * Creates a PPG data producer by wrapping the given device in a PPGDevicePPGDataProducer.
 */
package ai.velteren.sdk.ppg_data;

import ai.velteren.sdk.ppg_data.ppg_device.PPGSignalDevice;

public abstract class PPGDataProducerFactory {
    public static PPGDataProducer create(PPGSignalDevice device) {
        return new PPGDevicePPGDataProducer(device);
    }
}
