// Stands in for the Polar BLE SDK: the default API, here over simulated devices read from a file.
package com.polar.sdk.api;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.polar.androidcommunications.api.ble.model.gatt.client.BleDisClient;
import com.polar.sdk.api.errors.PolarInvalidArgument;
import com.polar.sdk.api.model.PolarAccelerometerData;
import com.polar.sdk.api.model.PolarDeviceInfo;
import com.polar.sdk.api.model.PolarGyroData;
import com.polar.sdk.api.model.PolarPpgData;
import com.polar.sdk.api.model.PolarSensorSetting;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * The simulated devices come from the file named by the system property "polar.devices"; without
 * it there are none. Fields are separated by commas; blank lines and lines starting with # are
 * skipped:
 * <pre>
 * device,ID,NAME,CONNECTABLE,FIRMWARE,BATTERY[,DROP_AFTER]
 * ppg,PPG0,PPG1,PPG2,AMBIENT
 * acc,X,Y,Z
 * gyro,X,Y,Z
 * </pre>
 * A device line starts a device: its id, its advertised name, true or false for connectable (a
 * connection to a device that is not connectable never completes), its software revision, its
 * battery percentage and, optionally, the seconds after which it drops a connection as a device
 * out of range would (absent or 0: it stays connected). The ppg (integers), acc (integer mG) and
 * gyro (degrees per second) lines after it are that device's samples, sent in order and cycled at
 * the sample rate of the stream's setting; a device with no lines of a kind has no such stream.
 */
public final class PolarBleApiDefaultImpl {
    public static final PolarBleApiDefaultImpl INSTANCE = new PolarBleApiDefaultImpl();
    /** A stream sends the samples of this many milliseconds at a time. */
    private static final long BATCH_MILLIS = 100;

    private PolarBleApiDefaultImpl() {
    }

    /**
     * The context is ignored here, and the devices come only from the file; the SDK uses the
     * context to reach the phone's Bluetooth and finds real devices over it.
     */
    public static PolarBleApi defaultImplementation(Context context, Set<PolarBleApi.PolarBleSdkFeature> features) {
        return new SimulatedApi(readDevices(), features);
    }

    private static final class Device {
        final PolarDeviceInfo info;
        final String firmware;
        final int battery;
        final long dropAfterSeconds;
        final List<List<Integer>> ppg = new ArrayList<>();
        final List<int[]> acc = new ArrayList<>();
        final List<float[]> gyro = new ArrayList<>();

        Device(PolarDeviceInfo info, String firmware, int battery, long dropAfterSeconds) {
            this.info = info;
            this.firmware = firmware;
            this.battery = battery;
            this.dropAfterSeconds = dropAfterSeconds;
        }
    }

    private static Map<String, Device> readDevices() {
        Map<String, Device> devices = new LinkedHashMap<>();
        String path = System.getProperty("polar.devices");
        if (path == null) {
            return devices;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Device device = null;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s*,\\s*");
            switch (f[0]) {
                case "device":
                    device = new Device(new PolarDeviceInfo(f[1], f[2], Boolean.parseBoolean(f[3])),
                            f[4], Integer.parseInt(f[5]), f.length > 6 ? Long.parseLong(f[6]) : 0);
                    devices.put(f[1], device);
                    break;
                case "ppg":
                    List<Integer> row = new ArrayList<>();
                    for (int i = 1; i < f.length; i++) {
                        row.add(Integer.parseInt(f[i]));
                    }
                    device.ppg.add(row);
                    break;
                case "acc":
                    device.acc.add(new int[]{Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3])});
                    break;
                case "gyro":
                    device.gyro.add(new float[]{Float.parseFloat(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[3])});
                    break;
                default:
                    throw new IllegalArgumentException(path + ": unknown line: " + line);
            }
        }
        return devices;
    }

    private static final class SimulatedApi implements PolarBleApi {
        private final Map<String, Device> devices;
        private final Set<PolarBleSdkFeature> features;
        /** The connections of this API by device id; a connection's flag is true while its link is up. */
        private final Map<String, AtomicBoolean> links = new ConcurrentHashMap<>();
        private PolarBleApiCallback callback;

        SimulatedApi(Map<String, Device> devices, Set<PolarBleSdkFeature> features) {
            this.devices = devices;
            this.features = features;
        }

        @Override
        public void setApiCallback(PolarBleApiCallback callback) {
            this.callback = callback;
        }

        private Device device(String identifier) throws PolarInvalidArgument {
            Device device = devices.get(identifier);
            if (device == null) {
                throw new PolarInvalidArgument("No device with id " + identifier);
            }
            return device;
        }

        /** Each device is seen once; the search goes on until it is disposed, or fails when Bluetooth turns off. */
        @Override
        public Flowable<PolarDeviceInfo> searchForDevice() {
            return Flowable.fromIterable(devices.values()).map(device -> device.info)
                    .concatWith(Flowable.interval(BATCH_MILLIS, TimeUnit.MILLISECONDS, Schedulers.io())
                            .filter(tick -> !BluetoothAdapter.getDefaultAdapter().isEnabled())
                            .concatMap(tick -> Flowable.error(new IllegalStateException("Bluetooth turned off"))));
        }

        @Override
        public void connectToDevice(String identifier) throws PolarInvalidArgument {
            // Any id not listed in the file throws here, before anything is scheduled; the SDK
            // throws only for an id or address it cannot parse, and otherwise searches for the
            // device.
            Device device = device(identifier);
            AtomicBoolean link = new AtomicBoolean();
            AtomicBoolean previous = links.put(identifier, link);
            if (previous != null) {
                previous.set(false);
            }
            Schedulers.io().scheduleDirect(() -> {
                callback.deviceConnecting(device.info);
                if (!device.info.isConnectable()) {
                    return;
                }
                link.set(true);
                List<Runnable> reports = new ArrayList<>();
                reports.add(() -> callback.deviceConnected(device.info));
                reports.add(() -> callback.disInformationReceived(identifier, BleDisClient.SOFTWARE_REVISION_STRING, device.firmware));
                reports.add(() -> callback.batteryLevelReceived(identifier, device.battery));
                for (PolarBleSdkFeature feature : features) {
                    reports.add(() -> callback.bleSdkFeatureReady(identifier, feature));
                }
                // A callback may end the link (cleanup, a disconnection): a device then reports no more.
                for (Runnable report : reports) {
                    if (link.get()) {
                        report.run();
                    }
                }
                if (device.dropAfterSeconds > 0) {
                    Schedulers.io().scheduleDirect(() -> endLink(device, link), device.dropAfterSeconds, TimeUnit.SECONDS);
                }
            });
        }

        @Override
        public void disconnectFromDevice(String identifier) throws PolarInvalidArgument {
            Device device = device(identifier);
            AtomicBoolean link = links.get(identifier);
            if (link != null) {
                Schedulers.io().scheduleDirect(() -> endLink(device, link));
            }
        }

        /** Ends the link if it is still this device's connection, and reports the disconnection. */
        private void endLink(Device device, AtomicBoolean link) {
            if (links.remove(device.info.getDeviceId(), link)) {
                link.set(false);
                callback.deviceDisconnected(device.info);
            }
        }

        @Override
        public void cleanup() {
            links.values().forEach(link -> link.set(false));
            links.clear();
        }

        @Override
        public Completable enableSDKMode(String identifier) {
            AtomicBoolean link = links.get(identifier);
            // This completes at once for any device whose link is up; the SDK sends the device a
            // command and completes on its reply.
            return link != null && link.get()
                    ? Completable.complete()
                    : Completable.error(new IllegalStateException(identifier + " is not connected"));
        }

        @Override
        public Flowable<PolarPpgData> startPpgStreaming(String identifier, PolarSensorSetting setting) {
            // Every batch is marked PPG3_AMBIENT1, whatever the number of values in the rows; the
            // SDK reports the type that the device's frames carry.
            return stream(identifier, setting, device -> device.ppg, PolarPpgData.PolarPpgSample::new)
                    .map(samples -> new PolarPpgData(samples, PolarPpgData.PpgDataType.PPG3_AMBIENT1));
        }

        @Override
        public Flowable<PolarAccelerometerData> startAccStreaming(String identifier, PolarSensorSetting setting) {
            return stream(identifier, setting, device -> device.acc,
                    (Long time, int[] row) -> new PolarAccelerometerData.PolarAccelerometerDataSample(time, row[0], row[1], row[2]))
                    .map(PolarAccelerometerData::new);
        }

        @Override
        public Flowable<PolarGyroData> startGyroStreaming(String identifier, PolarSensorSetting setting) {
            return stream(identifier, setting, device -> device.gyro,
                    (Long time, float[] row) -> new PolarGyroData.PolarGyroDataSample(time, row[0], row[1], row[2]))
                    .map(PolarGyroData::new);
        }

        /**
         * Batches of samples made from the device's rows, in real time at the setting's sample rate
         * while the link is up; sample i has the time stamp of the stream's start plus i periods,
         * in nanoseconds.
         */
        private <R, S> Flowable<List<S>> stream(String identifier, PolarSensorSetting setting,
                                                Function<Device, List<R>> rowsOf, BiFunction<Long, R, S> sample) {
            Device device = devices.get(identifier);
            AtomicBoolean link = links.get(identifier);
            if (device == null || link == null || !link.get()) {
                return Flowable.error(new IllegalStateException(identifier + " is not connected"));
            }
            List<R> rows = rowsOf.apply(device);
            if (rows.isEmpty()) {
                return Flowable.error(new UnsupportedOperationException(identifier + " has no such stream"));
            }
            // Only the first sample rate is read, and range, resolution and channels are ignored;
            // the SDK sends all of the setting's values to the device to start its stream.
            long rate = setting.getSettings().get(PolarSensorSetting.SettingType.SAMPLE_RATE).iterator().next();
            long start = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
            return Flowable.interval(BATCH_MILLIS, TimeUnit.MILLISECONDS, Schedulers.io())
                    .takeWhile(tick -> link.get())
                    .map(tick -> {
                        List<S> samples = new ArrayList<>();
                        for (long i = tick * BATCH_MILLIS * rate / 1000; i < (tick + 1) * BATCH_MILLIS * rate / 1000; i++) {
                            samples.add(sample.apply(start + i * 1_000_000_000L / rate, rows.get((int) (i % rows.size()))));
                        }
                        return samples;
                    });
        }
    }
}
