// Stands in for the Polar BLE SDK: the API's callbacks; each does nothing unless overridden.
package com.polar.sdk.api;

import com.polar.sdk.api.model.PolarDeviceInfo;

import java.util.UUID;

public abstract class PolarBleApiCallback {
    public void blePowerStateChanged(boolean powered) {
    }

    public void deviceConnecting(PolarDeviceInfo polarDeviceInfo) {
    }

    public void deviceConnected(PolarDeviceInfo polarDeviceInfo) {
    }

    public void deviceDisconnected(PolarDeviceInfo polarDeviceInfo) {
    }

    public void disInformationReceived(String identifier, UUID uuid, String value) {
    }

    public void batteryLevelReceived(String identifier, int level) {
    }

    public void bleSdkFeatureReady(String identifier, PolarBleApi.PolarBleSdkFeature feature) {
    }
}
