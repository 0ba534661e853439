package ai.velteren.sdk.logging;

import ai.velteren.sdk.session.MeasurementMode;

import android.os.BatteryManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Buffers one CSV row of battery readings per log() call and writes the buffer to a file only on
 * stop(), as VitalSignsCSVLogger does. The caller decides how often log() samples.
 */
public class DeviceRuntimeCSVLogger {

    private static final String HEADER = "Index,Time,BatteryLevel,BatteryCurrentNow,Charging";

    private String directory;
    private int rowIndex;
    private StringBuilder buffer;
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
        if (buffer == null) {
            buffer = new StringBuilder(HEADER);
            rowIndex = 0;
        }
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSS", Locale.US).format(new Date());
        buffer.append("\n").append(rowIndex).append(",").append(date).append(",")
                .append(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)).append(",")
                .append(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)).append(",")
                .append(batteryManager.isCharging() ? 1 : 0);
        ++rowIndex;
    }

    public void start(String directory) {
        if (directory == null) {
            return;
        }
        this.directory = directory;
        File dir = new File(this.directory);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                this.directory = null;
                return;
            }
        }
        buffer = new StringBuilder(HEADER);
        rowIndex = 0;
    }

    public void stop() {
        if (buffer == null || directory == null) {
            return;
        }
        try {
            // Example name: "DeviceRuntimeLog_Android_5.4.1(6)_RPPG_<yyyy-MM-dd_HH-mm-ss>.csv".
            // Every mode other than FACE is labelled "PPG".
            String fileName = String.format(Locale.US, "DeviceRuntimeLog_Android_%s(%d)_%s_%s.csv",
                    "5.4.1",
                    6,
                    measurementMode == MeasurementMode.FACE ? "RPPG" : "PPG",
                    new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()));
            File file = new File(this.directory + File.separator + fileName);
            if (file.createNewFile()) {
                FileWriter fileWriter = new FileWriter(file);
                fileWriter.write(buffer.toString());
                fileWriter.close();
            }
        } catch (IOException ignored) {
        } finally {
            buffer = null;
        }
    }
}
