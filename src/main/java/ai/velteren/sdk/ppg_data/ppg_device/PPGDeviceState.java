/*
 * Connection states a device reports, from creation to streaming data.
 */
package ai.velteren.sdk.ppg_data.ppg_device;

public enum PPGDeviceState {
    INIT,
    DISCONNECTED,
    CONNECTING,       // trying to connect
    CONNECTED,
    STREAMING
}
