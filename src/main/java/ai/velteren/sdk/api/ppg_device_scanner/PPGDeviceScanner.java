/*
 * Controls a PPG device scan: start it with or without a timeout, or stop it.
 */
package ai.velteren.sdk.api.ppg_device_scanner;

public interface PPGDeviceScanner {
    /**
     * Starts a scan with the default timeout.
     */
    void start();

    void start(long timeoutSeconds);

    void stop();
}
