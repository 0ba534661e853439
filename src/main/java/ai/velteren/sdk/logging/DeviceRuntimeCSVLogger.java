/*
 * Records battery level, current and charging state through Android's BatteryManager into a
 * CSVBuffer, one row per log() call, and names the file after the measurement mode when stop()
 * writes it.
 */
package ai.velteren.sdk.logging;

import ai.velteren.sdk.session.MeasurementMode;

import android.os.BatteryManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Buffers one CSV row of battery readings per log() call and writes the buffer to a file only on
 * stop(), as VitalSignsCSVLogger does. The caller decides how often log() samples.
 */
public class DeviceRuntimeCSVLogger {

    private final CSVBuffer csv = new CSVBuffer("Index,Time,BatteryLevel,BatteryCurrentNow,Charging");
    /**
     * Used only in stop(), to choose the mode label in the file name.
     */
    private final MeasurementMode measurementMode;
    private final BatteryManager batteryManager;

    public DeviceRuntimeCSVLogger(MeasurementMode measurementMode, BatteryManager batteryManager) {
        this.measurementMode = measurementMode;
        this.batteryManager = batteryManager;
    }

    /**
     * Samples the battery: its level in percent, its current in microamperes (negative while
     * discharging) and 1 while charging, else 0.
     */
    public void log() {
        // After CSVBuffer's index come the time and the three readings, in the header's column
        // order.
        csv.row(CSVBuffer.time(),
                batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
                batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW),
                batteryManager.isCharging() ? 1 : 0);
    }

    /**
     * A null directory, or one that cannot be created, leaves stop() with nothing to write.
     */
    public void start(String directory) {
        csv.start(directory);
    }

    public void stop() {
        // Example name: "DeviceRuntimeLog_Android_5.4.1(6)_RPPG_<yyyy-MM-dd_HH-mm-ss>.csv".
        // Every mode other than FACE is labelled "PPG".
        csv.write(String.format(Locale.US, "DeviceRuntimeLog_Android_%s(%d)_%s_%s.csv",
                "5.4.1",
                6,
                measurementMode == MeasurementMode.FACE ? "RPPG" : "PPG",
                new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date())));
    }
}
