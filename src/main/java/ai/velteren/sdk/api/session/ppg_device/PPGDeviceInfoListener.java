/*
 * Callbacks for a PPG device's information and its battery level, given as a plain int.
 */
package ai.velteren.sdk.api.session.ppg_device;

import ai.velteren.sdk.api.ppg_device_scanner.PPGDeviceInfo;

public interface PPGDeviceInfoListener {
    void onPPGDeviceInfo(PPGDeviceInfo ppgDeviceInfo);

    void onPPGDeviceBatteryLevel(int batteryLevel);
}
