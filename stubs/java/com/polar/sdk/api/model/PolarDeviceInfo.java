// Stands in for the Polar BLE SDK: a device as a search or a connection reports it.
package com.polar.sdk.api.model;

/**
 * The SDK's class also carries the address and RSSI.
 */
public class PolarDeviceInfo {
    private final String deviceId;
    private final String name;
    private final boolean connectable;

    public PolarDeviceInfo(String deviceId, String name, boolean connectable) {
        this.deviceId = deviceId;
        this.name = name;
        this.connectable = connectable;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public boolean isConnectable() {
        return connectable;
    }
}
