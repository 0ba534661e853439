/*
 * Holds an accelerometer's fixed id, device type and sample rate. It wraps the force range in an
 * AccelerometerMetadata that callers see only as JSON.
 */
package ai.velteren.sdk.ppg_data;

import ai.velteren.sdk.ppg_data.ppg_device.PPGDeviceType;

public class AccelerometerConfig {

    private final String id;
    private final PPGDeviceType type;
    private final double sampleRate;
    private final AccelerometerMetadata metadata;

    public AccelerometerConfig(String id, PPGDeviceType type, double sampleRate, int forceRange) {
        this.id = id;
        this.type = type;
        this.sampleRate = sampleRate;
        this.metadata = new AccelerometerMetadata(forceRange);
    }

    public String getID() {
        return id;
    }

    /**
     * Builds a new JSON string on each call. For example, a force range of 8 gives
     * {"ForceRange":8}.
     */
    public String getMetadataJson() {
        return metadata.toJson();
    }

    public double getSampleRate() {
        return sampleRate;
    }

    public PPGDeviceType getType() {
        return type;
    }
}
