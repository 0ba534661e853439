/*
 * Checks that DeviceRuntimeCSVLogger reads the BatteryManager on each log call and writes all rows
 * to a single file when stopped. Battery values are set through the Robolectric shadow and changed
 * between the two log calls. The header and both rows are then matched exactly, except for their
 * timestamps.
 */
package ai.velteren.sdk.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.velteren.sdk.session.MeasurementMode;

import android.os.BatteryManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceRuntimeCSVLoggerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesOneBatterySamplePerLogOnStop() throws Exception {
        BatteryManager batteryManager = RuntimeEnvironment.getApplication().getSystemService(BatteryManager.class);
        shadowOf(batteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        // The current is set only once, so both rows must show -350000; only capacity and charging
        // change between the samples.
        shadowOf(batteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -350000);
        shadowOf(batteryManager).setIsCharging(false);
        DeviceRuntimeCSVLogger logger = new DeviceRuntimeCSVLogger(MeasurementMode.FACE, batteryManager);

        logger.start(folder.getRoot().getPath());
        logger.log();
        // Capacity 75 and charging true show that each row reads the battery at log time, not at
        // start.
        shadowOf(batteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 75);
        shadowOf(batteryManager).setIsCharging(true);
        logger.log();
        logger.stop();

        File[] files = folder.getRoot().listFiles();
        assertEquals(1, files.length);
        // The prefix carries the measurement mode, with FACE written as RPPG.
        assertTrue(files[0].getName().startsWith("DeviceRuntimeLog_Android_5.4.1(6)_RPPG_"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals(3, lines.size());
        assertEquals("Index,Time,BatteryLevel,BatteryCurrentNow,Charging", lines.get(0));
        // Each row holds the index, a date-time, capacity, current and charging as 0 or 1, so the
        // first sample gives 0,...,76,-350000,0.
        assertTrue(lines.get(1), lines.get(1).matches("0,\\d{4}-\\d{2}-\\d{2} [0-9:.]+,76,-350000,0"));
        assertTrue(lines.get(2), lines.get(2).matches("1,\\d{4}-\\d{2}-\\d{2} [0-9:.]+,75,-350000,1"));
    }
}
