/*
 * Receives what a PPG signal device reports, both status events and sensor samples. Samples arrive
 * as arrays, so one call carries a whole batch. The three onPPGDeviceData overloads differ only in
 * element type, so the caller's array type picks the overload.
 */
package ai.velteren.sdk.ppg_data.ppg_device;

import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDeviceInfo;
import ai.velteren.sdk.ppg_data.AccelerometerData;
import ai.velteren.sdk.ppg_data.GyroscopeData;
import ai.velteren.sdk.ppg_data.PPGData;

/**
 * Callbacks of a {@link PPGSignalDevice}, called on the device's own threads.
 */
public interface PPGDeviceListener {
    void onPPGDeviceBatteryLevel(Integer level);

    void onPPGDeviceConnectionFailure();

    void onPPGDeviceData(AccelerometerData[] data);

    void onPPGDeviceData(GyroscopeData[] data);

    void onPPGDeviceData(PPGData[] data);

    void onPPGDeviceError(ErrorData errorData);

    void onPPGDeviceInfo(PPGDeviceInfo info);

    void onPPGDeviceStateChange(PPGDeviceState state);
}
