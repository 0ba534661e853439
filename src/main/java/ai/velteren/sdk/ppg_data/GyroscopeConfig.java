/*
 * Holds a gyroscope's fixed id, device type and sample rate. It wraps the velocity range in a
 * GyroscopeMetadata that callers see only as JSON.
 */
package ai.velteren.sdk.ppg_data;

import ai.velteren.sdk.ppg_data.ppg_device.PPGDeviceType;

public class GyroscopeConfig {

    private final String id;
    private final PPGDeviceType type;
    private final double sampleRate;
    private final GyroscopeMetadata metadata;

    public GyroscopeConfig(String id, PPGDeviceType type, double sampleRate, int velocityRange) {
        this.id = id;
        this.type = type;
        this.sampleRate = sampleRate;
        this.metadata = new GyroscopeMetadata(velocityRange);
    }

    public String getID() {
        return id;
    }

    /**
     * Builds a new JSON string on each call. For example, a velocity range of 2000 gives
     * {"VelocityRange":2000}.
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
