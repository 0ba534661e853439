/*
 * Keeps the single listener a device reports to; setting replaces any earlier one, removing clears
 * it to null.
 */
package ai.velteren.sdk.ppg_data.ppg_device;

abstract class BasePPGSignalDevice implements PPGSignalDevice {
    protected PPGDeviceListener listener = null;

    @Override
    public void removeListener() {
        this.listener = null;
    }

    @Override
    public void setListener(PPGDeviceListener listener) {
        this.listener = listener;
    }
}
