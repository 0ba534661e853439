package ai.velteren.sdk.ppg_device_scanner;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDeviceScanner;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDeviceScannerListener;
import ai.velteren.sdk.ppg_data.ppg_device.PPGDeviceType;
import ai.velteren.sdk.utils.BluetoothUtils;

import android.content.Context;

/**
 * Factory for {@link PPGDeviceScanner} instances.
 * <p>
 * The constructed scanner searches for Polar devices.
 * </p>
 */
public class PPGDeviceScannerFactory {

    /**
     * Creates and returns a new scanner.
     *
     * @param applicationContext   The application context.
     * @param ppgDeviceType        PPG device type that should be supported by the constructed scanner.
     * @param ppgDeviceScanListener The PPGDeviceScannerListener instance to be used with the constructed PPGDeviceScanner.
     */
    public static PPGDeviceScanner create(Context applicationContext, PPGDeviceType ppgDeviceType, PPGDeviceScannerListener ppgDeviceScanListener) {
        // Bluetooth state and permissions are checked before the scanner is built, so a disabled
        // adapter or missing permission fails here; start repeats the same checks.
        BluetoothUtils.verifyBluetoothEnabled(applicationContext);
        if (!BluetoothUtils.hasBluetoothPermissions(applicationContext))
            throw new HealthMonitorException("DEVICE", 20);

        // This constructor also throws a HealthMonitorException when the Polar dependencies are
        // absent.
        return new PolarDeviceScanner(applicationContext, ppgDeviceScanListener);
    }
}
