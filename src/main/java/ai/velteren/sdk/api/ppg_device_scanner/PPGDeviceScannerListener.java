/*
 * Receives each device a scan discovers, and the end of a scan that its timeout ends.
 */
package ai.velteren.sdk.api.ppg_device_scanner;

public interface PPGDeviceScannerListener {
    void onPPGDeviceDiscovered(PPGDevice ppgDevice);

    /**
     * Called when the scan's timeout ends it, not when it is stopped.
     */
    void onPPGDeviceScanFinished();
}
