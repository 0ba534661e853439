/*
 * Adds a firmware version to a device's type and id. The constructor passes the type and id on to
 * PPGDevice and stores only the version itself.
 */
package ai.velteren.sdk.api.ppg_device_scanner;

import ai.velteren.sdk.ppg_data.ppg_device.PPGDeviceType;

/**
 * A connected device with the firmware (software revision) it reports.
 */
public class PPGDeviceInfo extends PPGDevice {
    private final String firmwareVersion;

    public PPGDeviceInfo(PPGDeviceType deviceType, String deviceId, String firmwareVersion) {
        super(deviceType, deviceId);
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
