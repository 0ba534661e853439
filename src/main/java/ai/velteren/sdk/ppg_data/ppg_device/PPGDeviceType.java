/*
 * Kinds of device the factory can build; only POLAR exists.
 */
package ai.velteren.sdk.ppg_data.ppg_device;

public enum PPGDeviceType {
    POLAR,
}
