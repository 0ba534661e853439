/*
 * Exercises the Polar PPG scanner under Robolectric against a device list written to a temporary
 * CSV file. setUp publishes that file's path through the "polar.devices" system property, enables
 * the default Bluetooth adapter and grants the connect and scan permissions. Each test builds a
 * scanner with the factory and records every discovery as "TYPE id" and each end of a scan as
 * "finished" in one list, so whole callback sequences can be compared at once. Waits poll that
 * list in real time, while the scan timeout only fires when a test advances Robolectric's clock
 * itself. tearDown stops any scanner and clears the property so tests share neither a scan nor a
 * device list.
 */
package ai.velteren.sdk.ppg_device_scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDevice;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDeviceScanner;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDeviceScannerListener;
import ai.velteren.sdk.ppg_data.ppg_device.PPGDeviceType;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The scan timeout is a delayed post: these tests move Robolectric's clock themselves. */
@RunWith(RobolectricTestRunner.class)
public class PolarDeviceScannerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because the test thread reads the list while it waits, whichever thread the
     * scanner calls the listener on.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private PPGDeviceScanner scanner;

    private final PPGDeviceScannerListener listener = new PPGDeviceScannerListener() {
        @Override
        public void onPPGDeviceDiscovered(PPGDevice ppgDevice) {
            events.add(ppgDevice.getDeviceType() + " " + ppgDevice.getDeviceId());
        }

        @Override
        public void onPPGDeviceScanFinished() {
            events.add("finished");
        }
    };

    @Before
    public void setUp() throws Exception {
        File file = folder.newFile("devices.csv");
        // Only A1 and D4 are expected to be reported. B2 has false in its fourth field and C3's
        // name lacks "sense". D4's "my sEnSe" shows that the name match ignores case and that D4's
        // differing last two fields do not exclude it.
        Files.write(file.toPath(), Arrays.asList(
                "device,A1,Polar Sense A1,true,3.0.35,80",
                "device,B2,POLAR SENSE B2,false,3.0.35,80",
                "device,C3,Polar H10 C3,true,3.0.35,80",
                "device,D4,my sEnSe,true,2.0.0,10"));
        System.setProperty("polar.devices", file.getPath());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    @After
    public void tearDown() {
        if (scanner != null)
            scanner.stop();
        System.clearProperty("polar.devices");
    }

    @Test
    public void reportsConnectableSenseDevicesUntilTheTimeout() {
        scanner = PPGDeviceScannerFactory.create(app, PPGDeviceType.POLAR, listener);
        scanner.start(0);
        // Both discoveries arrive without any clock movement; only the timeout needs the clock.
        await(() -> events.size() == 2);
        // start(0) is expected to end the scan after more than 59 and at most 61 seconds of clock:
        // nothing may finish at 59 s, and the extra 2 s must bring "finished".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        pause();
        assertEquals(Arrays.asList("POLAR A1", "POLAR D4"), events);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        await(() -> events.size() == 3);
        assertEquals("finished", events.get(2));
    }

    @Test
    public void stopEndsTheScanWithoutTheFinishedCallback() {
        scanner = PPGDeviceScannerFactory.create(app, PPGDeviceType.POLAR, listener);
        scanner.start(5);
        await(() -> events.size() == 2);
        // Stopping inside the 5 s timeout; advancing 10 s afterwards shows the timeout no longer
        // posts "finished".
        scanner.stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        pause();
        assertEquals(Arrays.asList("POLAR A1", "POLAR D4"), events);
    }

    @Test
    public void bluetoothTurningOffEndsTheScanWithTheFinishedCallback() {
        scanner = PPGDeviceScannerFactory.create(app, PPGDeviceType.POLAR, listener);
        scanner.start(5);
        await(() -> events.size() == 2);
        // Turning the adapter off must end the scan with "finished" by itself, and the later 10 s
        // advance must not add a second one from the 5 s timeout.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        await(() -> events.size() == 3);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        pause();
        assertEquals(Arrays.asList("POLAR A1", "POLAR D4", "finished"), events);
    }

    @Test
    public void bluetoothOffAndMissingPermissionsThrowAtCreateAndAtStart() {
        // Created while Bluetooth is on and permitted, so the start calls below have a scanner to
        // fail on.
        scanner = PPGDeviceScannerFactory.create(app, PPGDeviceType.POLAR, listener);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, both creating and starting fail with DEVICE 19.
        assertDeviceError(19, () -> PPGDeviceScannerFactory.create(app, PPGDeviceType.POLAR, listener));
        assertDeviceError(19, () -> scanner.start(5));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Only BLUETOOTH_CONNECT is taken back; with the adapter on again the error becomes DEVICE
        // 20 at both steps.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertDeviceError(20, () -> PPGDeviceScannerFactory.create(app, PPGDeviceType.POLAR, listener));
        assertDeviceError(20, () -> scanner.start(5));
        // None of the refused calls reached the listener.
        assertEquals(Collections.emptyList(), events);
    }

    private static void assertDeviceError(int code, Runnable call) {
        try {
            call.run();
            // fail throws AssertionError, which the catch below does not take, so a call that
            // returns normally fails the test.
            fail("no error");
        } catch (HealthMonitorException e) {
            assertEquals("DEVICE", e.getDomain());
            assertEquals(code, e.getErrorCode());
        }
    }

    /** Gives a wrongly delivered callback time to arrive. */
    private static void pause() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void await(BooleanSupplier condition) {
        // Waits up to about 10 s, checking every 300 ms; the failure message lists what did
        // arrive.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; events: " + events);
            pause();
        }
    }
}
