/*
 * Static checks that Bluetooth can be used. hasBluetoothPermissions tests the runtime permissions
 * that depend on the Android version. verifyBluetoothEnabled throws HealthMonitorException when
 * the adapter is missing or off, and, below Android 12 (S), also when location services are off.
 * Exceptions from the adapter and location calls become false instead of reaching the caller.
 */
package ai.velteren.sdk.utils;

import ai.velteren.sdk.api.HealthMonitorException;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

public class BluetoothUtils {

    private static boolean isBluetoothEnabled() {
        BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // A device without an adapter reports false instead of throwing.
            return bleAdapter != null && bleAdapter.isEnabled();
        } catch (SecurityException e) {
            return false; // permission was missing
        }
    }

    private static boolean isLocationEnabled(Context context) {
        // this is done only for  < S
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // From API 28 one call reports the location master switch; older versions count
            // location as on when either the GPS or the network provider is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return lm.isLocationEnabled();
            }

            boolean isGps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetwork = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            return isGps || isNetwork;
        } catch (Exception e) {
            return false; // permission was missing
        }
    }

    private static boolean hasPermission(@NonNull Context context, String permission) {
        // Each permission is compared with PERMISSION_GRANTED separately, so one missing
        // permission makes the combined checks false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasBluetoothPermissions(@NonNull Context context) {
        // From API 31 the runtime permissions BLUETOOTH_CONNECT and BLUETOOTH_SCAN are both
        // required; earlier versions need BLUETOOTH, BLUETOOTH_ADMIN and both location
        // permissions, all four granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean bluetoothConnect = hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
            boolean bluetoothScan = hasPermission(context, Manifest.permission.BLUETOOTH_SCAN);

            return bluetoothConnect && bluetoothScan;
        }

        boolean bluetooth = hasPermission(context, Manifest.permission.BLUETOOTH);
        boolean bluetoothAdmin = hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN);
        boolean fineLocation = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarseLocation = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        return bluetooth && bluetoothAdmin && fineLocation && coarseLocation;
    }

    public static void verifyBluetoothEnabled(@NonNull Context context) throws HealthMonitorException {
        // The adapter is checked before location, so when both are off the adapter error is the
        // one thrown.
        if (!isBluetoothEnabled()) {
            throw new HealthMonitorException("DEVICE", 19);
        }

        // Location is required only before S, which matches the version split in
        // hasBluetoothPermissions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !isLocationEnabled(context)) {
            throw new HealthMonitorException(
                    "DEVICE",
                    21
            );
        }
    }
}
