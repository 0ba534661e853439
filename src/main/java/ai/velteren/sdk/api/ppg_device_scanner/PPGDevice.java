/*
 * Immutable identity of a PPG device, made of its type and id, as passed to a scanner listener's
 * onPPGDeviceDiscovered and extended by PPGDeviceInfo.
 */
package ai.velteren.sdk.api.ppg_device_scanner;

import ai.velteren.sdk.ppg_data.ppg_device.PPGDeviceType;

public class PPGDevice {
    private final PPGDeviceType deviceType;
    private final String deviceId;

    public PPGDevice(PPGDeviceType deviceType, String deviceId) {
        this.deviceType = deviceType;
        this.deviceId = deviceId;
    }

    public PPGDeviceType getDeviceType() {
        return deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
