// Stands in for the Polar BLE SDK: the API to search, connect and stream from devices.
package com.polar.sdk.api;

import com.polar.sdk.api.errors.PolarInvalidArgument;
import com.polar.sdk.api.model.PolarAccelerometerData;
import com.polar.sdk.api.model.PolarDeviceInfo;
import com.polar.sdk.api.model.PolarGyroData;
import com.polar.sdk.api.model.PolarPpgData;
import com.polar.sdk.api.model.PolarSensorSetting;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;

/**
 * Lists only five of the SDK's features, while the SDK's enum has more, such as FEATURE_HR.
 */
public interface PolarBleApi {
    enum PolarBleSdkFeature {
        FEATURE_POLAR_SDK_MODE,
        FEATURE_BATTERY_INFO,
        FEATURE_POLAR_ONLINE_STREAMING,
        FEATURE_POLAR_DEVICE_TIME_SETUP,
        FEATURE_DEVICE_INFO
    }

    void setApiCallback(PolarBleApiCallback callback);

    Flowable<PolarDeviceInfo> searchForDevice();

    void connectToDevice(String identifier) throws PolarInvalidArgument;

    void disconnectFromDevice(String identifier) throws PolarInvalidArgument;

    Completable enableSDKMode(String identifier);

    Flowable<PolarPpgData> startPpgStreaming(String identifier, PolarSensorSetting setting);

    Flowable<PolarAccelerometerData> startAccStreaming(String identifier, PolarSensorSetting setting);

    Flowable<PolarGyroData> startGyroStreaming(String identifier, PolarSensorSetting setting);

    /** Ends this API's connections and streams; no callback follows. */
    void cleanup();
}
