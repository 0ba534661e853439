/*
 * Immutable description of a device's optical sensor: its id, device type, sample rate and LED
 * count. The constructor is package-private, so only code in this package creates instances.
 */
package ai.velteren.sdk.ppg_data.ppg_device;

public class PPGSensorConfig {
    private final String deviceId;
    private final PPGDeviceType type;
    private final double sampleRate;
    private final int numberOfLeds;

    PPGSensorConfig(String deviceId, PPGDeviceType type, double sampleRate, int numberOfLeds) {
        this.deviceId = deviceId;
        this.type = type;
        this.sampleRate = sampleRate;
        this.numberOfLeds = numberOfLeds;
    }

    public String getID() {
        return deviceId;
    }

    public int getNumberOfLeds() {
        return numberOfLeds;
    }

    public double getSampleRate() {
        return sampleRate;
    }

    public PPGDeviceType getType() {
        return type;
    }
}
