/*
 * Blocks processing when the device is in a power-saving mode. PowerManager.isPowerSaveMode is
 * combined with vendor checks chosen by Build.MANUFACTURER: for one vendor a system setting is
 * read directly, and for the other a setting decides whether a system property is read through
 * reflection. Missing settings and reflection failures count as power save being off.
 */
package ai.velteren.sdk.session.prerequisites;

import ai.velteren.sdk.api.HealthMonitorException;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.lang.reflect.Method;

public class SessionPowerModePrerequisite implements SessionPrerequisite {
    private final ContentResolver contentResolver;
    private final PowerManager powerManager;


    SessionPowerModePrerequisite(@NonNull Context context) {
        this.contentResolver = context.getContentResolver();
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * A setting value of 4 returns true; a value of 1 leads to reading the system property, and
     * the result is true only when it is the string true; any other value gives false. A missing
     * setting throws SettingNotFoundException to the caller.
     */
    private boolean isSmartModeEnabled() throws Settings.SettingNotFoundException {
        final String SYSTEM_SUPER_POWER_SAVE = "sys.super_power_save";
        final int SMART_MODE_SETTING_ENABLED = 4;
        final int ANDROID_SMART_MODE_SETTING_ENABLED = 1;

        int smartModeStatus = android.provider.Settings.System.getInt(contentResolver, "SmartModeStatus");
        if (smartModeStatus == SMART_MODE_SETTING_ENABLED) {
            return true;
        } else if (smartModeStatus == ANDROID_SMART_MODE_SETTING_ENABLED) {
            try {
                // SystemProperties is looked up by name and its static get is invoked with a null
                // receiver; any exception there returns false.
                @SuppressLint("PrivateApi") Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);

                return ("true").equals(get.invoke(null, SYSTEM_SUPER_POWER_SAVE));
            } catch (Exception ex) {
                return false;
            }
        }

        return false;
    }

    private boolean isPowerSaveActive() {
        // The vendor check runs first, and when it is true the PowerManager query is skipped.
        return isVendorPowerSaveEnabled() || powerManager.isPowerSaveMode();
    }

    private boolean isVendorPowerSaveEnabled() {
        final String OPEN_XIAOMI_POWER_MODE = "POWER_SAVE_MODE_OPEN";

        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                // Any positive value of this setting counts as enabled; if the setting is absent,
                // the exception is caught below and false is returned.
                return android.provider.Settings.System.getInt(contentResolver, OPEN_XIAOMI_POWER_MODE) > 0;
            } else if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                // SettingNotFoundException thrown by isSmartModeEnabled is caught by the same
                // handler.
                return isSmartModeEnabled();
            }
        } catch (android.provider.Settings.SettingNotFoundException ignored) {
        }

        return false;
    }

    public void verifyCanProcess() throws HealthMonitorException {
        if (isPowerSaveActive()) {
            throw new HealthMonitorException("DEVICE", 4);
        }
    }
}
