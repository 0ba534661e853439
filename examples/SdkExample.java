/*
 * Runs an app's use of the SDK under Robolectric and prints every callback it receives. run grants
 * camera and Bluetooth permissions, enables the Bluetooth adapter and reads the mode. Scan mode
 * only runs a device scanner. Every other mode builds a session through build, waits for READY,
 * may switch the torch, runs one timed measurement, terminates the session and lists the
 * measurement folder's files. The listeners share state with run through the images counter, which
 * onImage increments, and measurementFolder, which the development listener sets; waitFor polls
 * getState to put the steps in order.
 */
import ai.velteren.sdk.api.SessionEnabledVitalSigns;
import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.alerts.WarningData;
import ai.velteren.sdk.api.images.ImageData;
import ai.velteren.sdk.api.license.LicenseDetails;
import ai.velteren.sdk.api.license.LicenseInfo;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDevice;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDeviceInfo;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDeviceScanner;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDeviceScannerListener;
import ai.velteren.sdk.api.session.Session;
import ai.velteren.sdk.api.session.SessionInfoListener;
import ai.velteren.sdk.api.session.SessionState;
import ai.velteren.sdk.api.session.ppg_device.PPGDeviceInfoListener;
import ai.velteren.sdk.api.vital_signs.VitalSign;
import ai.velteren.sdk.api.vital_signs.VitalSignTypes;
import ai.velteren.sdk.api.vital_signs.VitalSignsListener;
import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.internal.MeasurementFolder;
import ai.velteren.sdk.internal.MeasurementInfo;
import ai.velteren.sdk.ppg_data.ppg_device.PPGDeviceType;
import ai.velteren.sdk.ppg_device_scanner.PPGDeviceScannerFactory;
import ai.velteren.sdk.processing.AmbienceData;
import ai.velteren.sdk.processing.PAIData;
import ai.velteren.sdk.processing.SNRData;
import ai.velteren.sdk.session.DeveloperSession;
import ai.velteren.sdk.session.DevelopmentListener;
import ai.velteren.sdk.session.FaceSessionBuilder;
import ai.velteren.sdk.session.FingerSessionBuilder;
import ai.velteren.sdk.session.PolarSessionBuilder;
import ai.velteren.sdk.session.SessionBuilder;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import host.CameraHost;
import host.DeviceHost;
import host.DownloadsHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * An app's use of the SDK, on Robolectric as its host. System properties (mvn -D...):
 * mode (face, finger, polar or scan), frames (camera modes: the frames file of CameraHost),
 * polar.devices (polar and scan: the Polar stand-in's device file), device (polar: the device id),
 * seconds (measurement length), licenseKey, logging (true: the session logs, in development mode),
 * storage (with logging: the folder that plays the device's shared storage; the logs' export lands in
 * its Download folder; default target/storage), battery (the device's battery level in percent, read
 * by DeviceHost; default 100; under 20 a start is refused with DEVICE 14),
 * velteren.dev_mode (true: development mode; a camera session's torch is switched while READY).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * An AtomicInteger keeps the frame count exact whatever thread delivers images to onImage; run
     * reads it once, after the measurement.
     */
    private final AtomicInteger images = new AtomicInteger();
    /** Stands for the device's shared storage, where the logs' export lands in Download/. */
    private final File storage = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();
    /**
     * Written by onMeasurementInfo and read by run after the session ends; volatile makes the
     * write visible across threads. It stays null when no measurement info arrives, and then the
     * file listing is skipped.
     */
    private volatile MeasurementFolder measurementFolder;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted and the adapter is enabled through Robolectric's shadows, before
        // any scanner or session is created.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String mode = System.getProperty("mode", "face");
        // The measurement length in seconds also serves as the scan timeout; a non-numeric value
        // throws NumberFormatException.
        long seconds = Long.parseLong(System.getProperty("seconds", "25"));

        if (mode.equals("scan")) {
            PPGDeviceScanner scanner = PPGDeviceScannerFactory.create(app, PPGDeviceType.POLAR, new PPGDeviceScannerListener() {
                @Override
                public void onPPGDeviceDiscovered(PPGDevice ppgDevice) {
                    print("discovered " + ppgDevice.getDeviceType() + " " + ppgDevice.getDeviceId());
                }

                @Override
                public void onPPGDeviceScanFinished() {
                    print("scan finished");
                }
            });
            // The DeviceHost is open only around the scan, and try-with-resources closes it once
            // the wait is over.
            try (DeviceHost clock = new DeviceHost()) {
                scanner.start(seconds);
                // Sleeping one second past the timeout, for example 26 000 ms for 25 s, leaves
                // time for onPPGDeviceScanFinished to arrive while the host is still open.
                Thread.sleep((seconds + 1) * 1000);
            }
            return;
        }

        Map<String, Object> options = new HashMap<>();
        // Boolean.getBoolean is true only when the system property logging equals "true", ignoring
        // case. Only then are the logging options set and the storage folder registered with
        // DownloadsHost.
        if (Boolean.getBoolean("logging")) {
            options.put("logging", true);
            options.put("logVitalSigns", true);
            options.put("logDeviceRuntime", true);
            options.put("publicLogs", true);
            DownloadsHost.register(app, storage);
        }
        // The development listener is added in every session mode, and its onMeasurementInfo is
        // the only place that fills measurementFolder.
        options.put("developmentListener", new DevelopmentListener() {
            @Override
            public void onSNRData(SNRData snrData) {
                print("SNR " + snrData.getValue());
            }

            @Override
            public void onPAIData(PAIData paiData) {
                print("PAI " + paiData.getValue());
            }

            @Override
            public void onAmbienceData(AmbienceData ambienceData) {
                print("ambience " + ambienceData.getValue());
            }

            @Override
            public void onMeasurementInfo(MeasurementInfo measurementInfo) {
                measurementFolder = measurementInfo.getMeasurementFolder();
                print("measurement folder " + (measurementFolder != null ? measurementFolder.getFullPath() : "none"));
            }
        });
        LicenseDetails license = new LicenseDetails(System.getProperty("licenseKey", "AAAAAA-BBBBBB-CCCCCC-DDDDDD-EEEEEE-FFFFFF"));

        // The host for the mode is opened before the session is built and closed after the session
        // terminates. Camera modes need the frames property, because new File(null) throws
        // NullPointerException.
        try (AutoCloseable host = mode.equals("polar") ? new DeviceHost() : new CameraHost(app, new File(System.getProperty("frames")))) {
            Session session;
            try {
                session = build(app, mode, options, license);
            } catch (RuntimeException e) {
                print("build failed: " + e.getMessage());
                return;
            }
            // A Polar device that never streams ends its session after the 30 s connect timeout.
            waitFor(session, SessionState.READY, 40);
            // The torch is only switched on a DeveloperSession that reached READY. Each switch is
            // followed by 500 ms before the camera host's torch state is read.
            if (session instanceof DeveloperSession && session.getState() == SessionState.READY) {
                DeveloperSession developer = (DeveloperSession) session;
                CameraHost camera = (CameraHost) host;
                developer.startTorch();
                Thread.sleep(500);
                print("torch " + (camera.torch() ? "on" : "off") + " after startTorch");
                developer.stopTorch();
                Thread.sleep(500);
                print("torch " + (camera.torch() ? "on" : "off") + " after stopTorch");
            }
            // If the session never reached READY, for example because it terminated during the
            // connect wait, no measurement starts and the run goes straight to terminate.
            if (session.getState() == SessionState.READY) {
                print("starting a measurement of " + seconds + " s");
                try {
                    session.start(seconds);
                } catch (RuntimeException e) {
                    print("start failed: " + e.getMessage());
                }
                // The one-second pause gives the state time to leave READY; without it, waitFor
                // could still see READY and return at once. The wait then allows the measurement
                // length plus 10 s, so 35 s for a 25 s measurement.
                Thread.sleep(1000);
                waitFor(session, SessionState.READY, seconds + 10);
            }
            // Only the camera builders attach onImage, so the count is left out in polar mode.
            if (!mode.equals("polar"))
                print("images: " + images.get());
            session.terminate();
            // terminate is followed by up to 10 s of polling for TERMINATED before the host
            // closes.
            waitFor(session, SessionState.TERMINATED, 10);
        }
        if (measurementFolder != null) {
            // The measurement folder is listed with every file's lines, while its copy under
            // storage's Download folder is listed with sizes only.
            printFiles(new File(measurementFolder.getFullPath()), true);
            printFiles(new File(storage, Environment.DIRECTORY_DOWNLOADS + File.separator + measurementFolder.getMeasurementFolderName()), false);
        }
    }

    private static void printFiles(File folder, boolean withContent) throws IOException {
        print("files in " + folder + ":");
        File[] files = folder.listFiles();
        // listFiles returns null when the folder does not exist or is not a directory, so only the
        // heading is printed.
        if (files == null)
            return;
        // Files sort by path name, so the listing order does not depend on the file system.
        Arrays.sort(files);
        for (File file : files) {
            print("  " + file.getName() + " (" + file.length() + " bytes)");
            if (withContent)
                for (String line : Files.readAllLines(file.toPath()))
                    print("    " + line);
        }
    }

    /**
     * Builds the session for the mode. Polar mode uses the device property as the device id and
     * adds a device-info listener; every other mode builds a finger or face session with onImage
     * attached. All of them share the two listeners, the options and the licence.
     */
    private Session build(Application app, String mode, Map<String, Object> options, LicenseDetails license) {
        if (mode.equals("polar")) {
            return new PolarSessionBuilder(app, System.getProperty("device"))
                    .withSessionInfoListener(sessionInfoListener)
                    .withVitalSignsListener(vitalSignsListener)
                    .withPPGDeviceInfoListener(new PPGDeviceInfoListener() {
                        @Override
                        public void onPPGDeviceInfo(PPGDeviceInfo info) {
                            print("device " + info.getDeviceId() + " firmware " + info.getFirmwareVersion());
                        }

                        @Override
                        public void onPPGDeviceBatteryLevel(int batteryLevel) {
                            print("battery " + batteryLevel + "%");
                        }
                    })
                    .withOptions(options)
                    .build(license);
        }
        // Any mode other than "finger", including a misspelt one, builds a face session.
        SessionBuilder builder = mode.equals("finger") ? new FingerSessionBuilder(app) : new FaceSessionBuilder(app);
        return builder.withSessionInfoListener(sessionInfoListener)
                .withVitalSignsListener(vitalSignsListener)
                .withImageListener(this::onImage)
                .withOptions(options)
                .build(license);
    }

    private void onImage(ImageData imageData) {
        int count = images.incrementAndGet();
        // Prints only the 1st, 31st, 61st frame and so on, since count % 30 == 1 for those, while
        // every frame is still counted. Diagnostics are appended only when the frame carries them.
        if (count % 30 == 1)
            print("image " + count + " " + imageData.getImage().getWidth() + "x" + imageData.getImage().getHeight() + " ROI " + imageData.getROI()
                    + (imageData.getDiagnosticsJson() != null ? " diagnostics " + imageData.getDiagnosticsJson() : ""));
    }

    /**
     * Shared by every session builder; each callback only prints the data it receives.
     */
    private final SessionInfoListener sessionInfoListener = new SessionInfoListener() {
        @Override
        public void onSessionStateChange(SessionState sessionState) {
            print("state " + sessionState);
        }

        @Override
        public void onWarning(WarningData warningData) {
            print("warning " + warningData.getDomain() + " " + warningData.getCode());
        }

        @Override
        public void onError(ErrorData errorData) {
            print("error " + errorData.getDomain() + " " + errorData.getCode());
        }

        @Override
        public void onLicenseInfo(LicenseInfo licenseInfo) {
            print("licence info " + licenseInfo);
        }

        @Override
        public void onEnabledVitalSigns(SessionEnabledVitalSigns enabledVitalSigns) {
            print("enabled vital signs " + enabledVitalSigns);
        }
    };

    private final VitalSignsListener vitalSignsListener = new VitalSignsListener() {
        @Override
        public void onVitalSign(VitalSign vitalSign) {
            print("vital sign " + vitalSign.getType() + " = " + vitalSign.getValue());
        }

        @Override
        public void onFinalResults(VitalSignsResults results) {
            print("final results:");
            // Goes through every known type id and prints only those with a result; types without
            // a result return null and are skipped.
            for (int type : VitalSignTypes.all())
                if (results.getResult(type) != null)
                    print("  " + type + " = " + results.getResult(type).getValue());
        }
    };

    private static void waitFor(Session session, SessionState state, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        // Polls every 50 ms until the session reaches the state, terminates or runs out of time,
        // so 40 s allows at most about 800 checks. It never throws on timeout, so callers check
        // getState again.
        while (session.getState() != state && session.getState() != SessionState.TERMINATED && System.currentTimeMillis() < end)
            Thread.sleep(50);
    }

    private static void print(String line) {
        // The prefix sets this run's lines apart from any other output on standard out.
        System.out.println("[example] " + line);
    }
}
