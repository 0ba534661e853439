/*
 * Drives one Polar device over the Polar BLE API and turns its PPG, gyroscope and accelerometer
 * streams into SDK data for the listener. connect starts a 30-second timeout on its own handler
 * thread; the API callback then moves the state through CONNECTING and CONNECTED, and once online
 * streaming is ready it enables SDK mode, waits three seconds and starts the streams. The first
 * accepted batch of any stream sets STREAMING and ends the timeout. Sample timestamps are rebased
 * onto one time base anchored by setTimestampEnabled and the first sample. A disconnect, timeout
 * or too-old firmware releases the API and the subscriptions.
 */
package ai.velteren.sdk.ppg_data.ppg_device;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDeviceInfo;
import ai.velteren.sdk.ppg_data.AccelerometerConfig;
import ai.velteren.sdk.ppg_data.AccelerometerData;
import ai.velteren.sdk.ppg_data.GyroscopeConfig;
import ai.velteren.sdk.ppg_data.GyroscopeData;
import ai.velteren.sdk.ppg_data.PPGData;
import ai.velteren.sdk.session.PolarSessionBuilder;
import ai.velteren.sdk.utils.OptionalMap;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.polar.androidcommunications.api.ble.model.gatt.client.BleDisClient;
import com.polar.sdk.api.PolarBleApi;
import com.polar.sdk.api.PolarBleApiCallback;
import com.polar.sdk.api.PolarBleApiDefaultImpl;
import com.polar.sdk.api.errors.PolarInvalidArgument;
import com.polar.sdk.api.model.PolarAccelerometerData;
import com.polar.sdk.api.model.PolarDeviceInfo;
import com.polar.sdk.api.model.PolarGyroData;
import com.polar.sdk.api.model.PolarPpgData;
import com.polar.sdk.api.model.PolarSensorSetting;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

class PolarPPGSignalDevice extends BasePPGSignalDevice {
    private static final String TAG = "ai.velteren.sdk.ppg_data.ppg_device.PolarPPGSignalDevice";
    /**
     * Guards state, timeoutHandler and the anchoring of the time base.
     */
    private final Object mLock = new Object();
    /**
     * The device this instance connects to; most callbacks compare incoming ids against it and
     * ignore other devices.
     */
    private final String deviceId;
    /**
     * Built once per instance with SDK mode, battery, online streaming, time setup and device info
     * features; releaseResources calls its cleanup.
     */
    private final PolarBleApi api;

    /**
     * Starts null; the constructor's setState(INIT) sets it, and afterwards only setState writes
     * it.
     */
    private PPGDeviceState state;

    // Stream data
    private final PolarSensorSetting ppgSetting = new PolarSensorSetting(
            new HashMap<PolarSensorSetting.SettingType, Integer>() {{
                // Fixed PPG request: 135 as sample rate, 22 as resolution and four channels, of
                // which onPpgData keeps three as the signal and passes the fourth separately.
                put(PolarSensorSetting.SettingType.SAMPLE_RATE, 135);
                put(PolarSensorSetting.SettingType.RESOLUTION, 22);
                put(PolarSensorSetting.SettingType.CHANNELS, 4);
            }});
    /**
     * Null unless the configuration marks the gyroscope active; null makes startGyroStreaming skip
     * the stream and getGyroscopeConfig return null. The accelerometer setting below follows the
     * same rule.
     */
    private PolarSensorSetting gyroSetting = null;
    private PolarSensorSetting accSetting = null;
    private Disposable ppgDisposable;
    private Disposable gyroDisposable;
    private Disposable accDisposable;
    /**
     * Device timestamp of the anchoring sample; -1 means not anchored yet, and
     * setTimestampEnabled(true) resets it to -1.
     */
    private long startTimestamp = -1;
    /**
     * Wall-clock millis when timestamps were enabled, or -1 once disabled; it starts at 0, so no
     * sample is delivered until setTimestampEnabled(true) is called.
     */
    private long timestampOrigin;
    /**
     * Seconds between enabling timestamps and the arrival of the anchoring sample, added to every
     * rebased timestamp.
     */
    private double timeOffsetSeconds;

    // Connection timeout handling
    private HandlerThread timeoutThread;
    /**
     * Posts onConnectTimeout on the timeout thread; nulled under mLock when the first batch stops
     * that thread.
     */
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;

    /**
     * Holds the SDK-mode subscription; once releaseResources disposes it, RxJava disposes anything
     * added later at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();


    /**
     * Settings are applied before the callback is installed; the final setState(INIT) reaches no
     * listener, since the listener field is still null here.
     */
    public PolarPPGSignalDevice(Context context, String deviceId, OptionalMap configuration) {
        this.deviceId = deviceId;
        this.api = PolarBleApiDefaultImpl.defaultImplementation(
                context,
                new HashSet<>(Arrays.asList(
                        PolarBleApi.PolarBleSdkFeature.FEATURE_POLAR_SDK_MODE,
                        PolarBleApi.PolarBleSdkFeature.FEATURE_BATTERY_INFO,
                        PolarBleApi.PolarBleSdkFeature.FEATURE_POLAR_ONLINE_STREAMING,
                        PolarBleApi.PolarBleSdkFeature.FEATURE_POLAR_DEVICE_TIME_SETUP,
                        PolarBleApi.PolarBleSdkFeature.FEATURE_DEVICE_INFO
                )));

        applySettings(configuration);

        this.setupApiCallback();

        this.setState(PPGDeviceState.INIT);
    }

    /**
     * Feature, connection and device-info callbacks check the device id and ignore other devices;
     * the battery callback forwards any level it receives.
     */
    private void setupApiCallback() {
        api.setApiCallback(new PolarBleApiCallback() {

            @Override
            public void bleSdkFeatureReady(String deviceId, PolarBleApi.PolarBleSdkFeature feature) {
                super.bleSdkFeatureReady(deviceId, feature);
                // Only this device's online-streaming feature triggers SDK mode, which in turn
                // starts the streams.
                if (deviceId.equals(PolarPPGSignalDevice.this.deviceId)
                        && feature == PolarBleApi.PolarBleSdkFeature.FEATURE_POLAR_ONLINE_STREAMING) {
                    PolarPPGSignalDevice.this.enableSdkMode(deviceId);
                }
            }

            @Override
            public void batteryLevelReceived(String deviceId, int percentage) {
                super.batteryLevelReceived(deviceId, percentage);
                listener.onPPGDeviceBatteryLevel(percentage);
            }

            @Override
            public void blePowerStateChanged(boolean powered) {
                super.blePowerStateChanged(powered);
            }

            @Override
            public void deviceConnected(PolarDeviceInfo polarDeviceInfo) {
                super.deviceConnected(polarDeviceInfo);
                if (polarDeviceInfo.getDeviceId().equals(deviceId)) {
                    setState(PPGDeviceState.CONNECTED);
                }
            }

            @Override
            public void deviceConnecting(PolarDeviceInfo polarDeviceInfo) {
                super.deviceConnecting(polarDeviceInfo);
                if (polarDeviceInfo.getDeviceId().equals(PolarPPGSignalDevice.this.deviceId)) {
                    setState(PPGDeviceState.CONNECTING);
                }
            }

            @Override
            public void deviceDisconnected(PolarDeviceInfo polarDeviceInfo) {
                super.deviceDisconnected(polarDeviceInfo);
                if (polarDeviceInfo.getDeviceId().equals(PolarPPGSignalDevice.this.deviceId)) {
                    setState(PPGDeviceState.DISCONNECTED);
                    // Quitting the timeout thread here drops its pending timeout, because
                    // quitSafely discards messages not yet due, so a disconnect before streaming
                    // reports no timeout error.
                    PolarPPGSignalDevice.this.releaseResources();
                }
            }

            @Override
            public void disInformationReceived(String deviceId, UUID uuid, String value) {
                super.disInformationReceived(deviceId, uuid, value);
                // Only this device's software revision is checked; the UUIDs are compared as
                // strings.
                if (deviceId.equals(PolarPPGSignalDevice.this.deviceId) && uuid.toString().equals(BleDisClient.SOFTWARE_REVISION_STRING.toString())) {
                    // The revision is reported before the firmware check, so the listener gets the
                    // info even when the device is then rejected.
                    listener.onPPGDeviceInfo(new PPGDeviceInfo(PPGDeviceType.POLAR, PolarPPGSignalDevice.this.deviceId, value));
                    // Firmware below the minimum reports error 8005 and a connection failure, then
                    // runs releaseResources; the state is left as it was.
                    if (!isFirmwareSupported(value)) {
                        notifyError(8005);
                        if (listener != null) {
                            listener.onPPGDeviceConnectionFailure();
                        }
                        releaseResources();
                    }
                }
            }
        });
    }

    /**
     * Compares dot-separated numeric parts left to right, padding the shorter version with zeros;
     * the first unequal part decides. Against a minimum of 2.1, version 2.0.9 fails at the second
     * part (0 < 1), 2.2 passes there, and 2.1.0 is equal and passes. A part that isn't an integer
     * makes Integer.parseInt throw NumberFormatException to the caller.
     */
    private static boolean isFirmwareSupported(String currentVersion) {
        String[] currentParts = currentVersion.split("\\.");
        String[] requiredParts = PolarSessionBuilder.POLAR_MIN_VERSION.split("\\.");

        int maxLength = Math.max(currentParts.length, requiredParts.length);

        for (int i = 0; i < maxLength; i++) {
            int current = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            int required = i < requiredParts.length ? Integer.parseInt(requiredParts[i]) : 0;

            if (current < required) {
                return false;
            }
            if (current > required) {
                return true;
            }
        }

        // If all parts are equal, the version is supported
        return true;
    }

    /**
     * Streams start only once SDK mode is enabled; observeOn runs startStreams, with its
     * three-second sleep, on an RxJava io thread instead of the callback thread.
     */
    private void enableSdkMode(String deviceID) {
        disposables.add(
                api.enableSDKMode(deviceID)
                        .observeOn(Schedulers.io())
                        .subscribe(
                                this::startStreams,
                                this::onSdkModeError
                        )
        );
    }

    /**
     * A failure to enable SDK mode only reports error 8005; the state stays and the connect
     * timeout keeps running.
     */
    private void onSdkModeError(Throwable ignored) {
        notifyError(8005);
    }

    @Override
    public void connect() {
        // An invalid device id surfaces as HealthMonitorException with code 8004, thrown before
        // any timeout thread exists.
        try {
            api.connectToDevice(deviceId);
        } catch (PolarInvalidArgument e) {
            Log.e(TAG, e.toString());
            throw new HealthMonitorException("PPG_DEVICE", 8004);
        }

        // Each call makes a new timeout thread and handler; the runnable is kept so the first
        // stream batch can remove it.
        this.startTimeoutThread();
        timeoutRunnable = this::onConnectTimeout;
        // If no accepted batch arrives within 30 seconds, onConnectTimeout runs on the timeout
        // thread.
        timeoutHandler.postDelayed(timeoutRunnable, 30_000);
    }

    /**
     * Runs on the timeout thread: reports error 8003 and a connection failure, then releases
     * resources without changing the state.
     */
    private void onConnectTimeout() {
        this.notifyError(8003);

        if (listener != null) {
            listener.onPPGDeviceConnectionFailure();
        }
        releaseResources();
    }

    /**
     * Takes the first value of the sample-rate set, 135 here, and reports three LEDs to match the
     * three signal channels onPpgData keeps; the id is the device id plus "_PPGSensor".
     */
    @Override
    public PPGSensorConfig getPPGSensorConfig() {
        return new PPGSensorConfig(
                deviceId + "_PPGSensor",
                PPGDeviceType.POLAR,
                this.ppgSetting.getSettings().get(PolarSensorSetting.SettingType.SAMPLE_RATE).stream().toArray(Integer[]::new)[0],
                3);
    }

    /**
     * Null for an inactive gyroscope; otherwise the first values of the sample-rate and range
     * sets, so 104 and the configured range.
     */
    @Override
    public GyroscopeConfig getGyroscopeConfig() {
        if (this.gyroSetting == null) {
            return null;
        }

        return new GyroscopeConfig(
                deviceId + "_Gyroscope",
                PPGDeviceType.POLAR,
                this.gyroSetting.getSettings().get(PolarSensorSetting.SettingType.SAMPLE_RATE).stream().toArray(Integer[]::new)[0],
                this.gyroSetting.getSettings().get(PolarSensorSetting.SettingType.RANGE).stream().toArray(Integer[]::new)[0]);
    }

    /**
     * Same as getGyroscopeConfig for the accelerometer; without a configured range the range is 2.
     */
    @Override
    public AccelerometerConfig getAccelerometerConfig() {
        if (this.accSetting == null) {
            return null;
        }

        return new AccelerometerConfig(
                deviceId + "_Accelerometer",
                PPGDeviceType.POLAR,
                this.accSetting.getSettings().get(PolarSensorSetting.SettingType.SAMPLE_RATE).stream().toArray(Integer[]::new)[0],
                this.accSetting.getSettings().get(PolarSensorSetting.SettingType.RANGE).stream().toArray(Integer[]::new)[0]);
    }

    /**
     * Cancels every pending timeout message but leaves the thread alive; when the API later
     * reports deviceDisconnected, that callback sets DISCONNECTED and releases resources.
     * PolarInvalidArgument is swallowed, so disconnect doesn't throw it.
     */
    @Override
    public void disconnect() {
        disposeStreams();
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        try {
            api.disconnectFromDevice(this.deviceId);
        } catch (PolarInvalidArgument e) {
        }
    }

    /**
     * Shared end path for a disconnect, a timeout and rejected firmware; it changes no state
     * itself.
     */
    private void releaseResources() {
        disposeStreams();
        // Disposing the composite cancels an SDK-mode request still in flight, so the streams
        // can't start after release.
        disposables.dispose();
        api.cleanup();
        // Ends the connect-timeout thread if streaming never stopped it. quitSafely without join,
        // as this also runs on that thread when the timeout fires.
        HandlerThread thread = this.timeoutThread;
        if (thread != null) {
            thread.quitSafely();
        }
    }

    private void notifyError(int error) {
        if (listener != null) {
            listener.onPPGDeviceError(new ErrorData(
                    "PPG_DEVICE",
                    error));
        }
    }

    @Override
    public PPGDeviceState getState() {
        synchronized (mLock) {
            return this.state;
        }
    }

    /**
     * Returns true if this call changed the state. The check and the change are made together
     * under the lock, so of streams that reach STREAMING at once only one sees true.
     */
    private boolean setState(PPGDeviceState newState) {
        synchronized (mLock) {
            if (this.state == newState) {
                return false;
            }

            this.state = newState;
        }

        // The listener is called after the lock is released, so other threads calling getState or
        // setState aren't held up while it runs.
        if (listener != null) {
            listener.onPPGDeviceStateChange(newState);
        }
        return true;
    }

    /**
     * From each sensor's map only "active" and "range" are read; sample rate 104, resolution 16
     * and three channels are fixed. A null configuration leaves both sensors inactive.
     */
    private void applySettings(OptionalMap settings) {
        if (settings == null) {
            return;
        }

        // Accelerometer
        OptionalMap accelerometerConfig = new OptionalMap((Map<String, Object>) settings.get("accelerometer", null));
        // Gyroscope
        OptionalMap gyroConfig = new OptionalMap((Map<String, Object>) settings.get("gyroscope", null));
        if (accelerometerConfig.getBoolean("active", false)) {
            // If getInt still yields null, the map below falls back to 2.
            Integer range = accelerometerConfig.getInt("range", 2);
            accSetting = new PolarSensorSetting(
                    new HashMap<PolarSensorSetting.SettingType, Integer>() {
                        {
                            put(PolarSensorSetting.SettingType.RANGE, range == null ? 2 : range);
                            put(PolarSensorSetting.SettingType.SAMPLE_RATE, 104);
                            put(PolarSensorSetting.SettingType.RESOLUTION, 16);
                            put(PolarSensorSetting.SettingType.CHANNELS, 3);
                        }
                    });
        }
        if (gyroConfig.getBoolean("active", false)) {
            // As for the accelerometer, a null range falls back to 250.
            Integer range = gyroConfig.getInt("range", 250);
            gyroSetting = new PolarSensorSetting(
                    new HashMap<PolarSensorSetting.SettingType, Integer>() {
                        {
                            put(PolarSensorSetting.SettingType.RANGE, range == null ? 250 : range);
                            put(PolarSensorSetting.SettingType.SAMPLE_RATE, 104);
                            put(PolarSensorSetting.SettingType.RESOLUTION, 16);
                            put(PolarSensorSetting.SettingType.CHANNELS, 3);
                        }
                    });
        }
    }

    private void onAccelerometerData(PolarAccelerometerData data) {
        // The first batch from any stream switches to STREAMING and stops the connect timeout.
        // Later batches, and batches of other streams arriving at the same time, skip this step.
        if (setState(PPGDeviceState.STREAMING)) {
            // Removing the runnable first keeps a queued timeout from firing; stopTimeoutThread
            // then quits and joins the thread and nulls the handler.
            this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
            this.stopTimeoutThread();
        }

        List<AccelerometerData> list = new ArrayList<>();
        for (PolarAccelerometerData.PolarAccelerometerDataSample sample : data.getSamples()) {
            long timeStamp = sample.getTimeStamp();

            // With timestamps disabled (origin 0 or -1) no sample is added, yet an empty array is
            // still delivered below.
            if (this.timestampOrigin > 0) {
                // Under the lock, so of streams anchoring at once only the first sets the time base.
                synchronized (mLock) {
                    if (this.startTimestamp < 0) {
                        this.startTimestamp = timeStamp;
                        this.timeOffsetSeconds = (System.currentTimeMillis() - this.timestampOrigin) / 1000.0;
                    }
                }

                if (this.startTimestamp < 0) {
                    Log.w(TAG, "Sample was dropped due to illegal time calculation (probably due to context switch).");
                } else if (timeStamp < this.startTimestamp) {
                    Log.w(TAG, "Sample was dropped due to its timestamp smaller than the mStartTime");
                } else {
                    // The 1e9 divisor turns nanosecond timestamps into seconds. If timestamps were
                    // enabled 2,500 ms before the anchoring sample arrived, the offset is 2.5, and
                    // a sample 10,000,000 ns after the anchor gets 2.51.
                    double finalTimestamp = ((timeStamp - this.startTimestamp) / 1e9) + this.timeOffsetSeconds;
                    list.add(new AccelerometerData(
                            finalTimestamp,
                            sample.getX(),
                            sample.getY(),
                            sample.getZ()));
                }
            }
        }

        listener.onPPGDeviceData(list.toArray(new AccelerometerData[0]));
    }

    /**
     * Same state step, anchoring and rebasing as onAccelerometerData, on the time base shared by
     * all three streams.
     */
    private void onGyroData(PolarGyroData data) {
        if (setState(PPGDeviceState.STREAMING)) {
            this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
            this.stopTimeoutThread();
        }

        List<GyroscopeData> list = new ArrayList<>();
        for (PolarGyroData.PolarGyroDataSample sample : data.getSamples()) {
            long timeStamp = sample.getTimeStamp();

            if (this.timestampOrigin > 0) {
                synchronized (mLock) {
                    if (this.startTimestamp < 0) {
                        this.startTimestamp = timeStamp;
                        this.timeOffsetSeconds = (System.currentTimeMillis() - this.timestampOrigin) / 1000.0;
                    }
                }

                if (this.startTimestamp < 0) {
                    Log.w(TAG, "Sample was dropped due to illegal time calculation (probably due to context switch).");
                } else if (timeStamp < this.startTimestamp) {
                    Log.w(TAG, "Sample was dropped due to its timestamp smaller than the mStartTime");
                } else {
                    double finalTimestamp = ((timeStamp - this.startTimestamp) / 1e9) + this.timeOffsetSeconds;
                    list.add(new GyroscopeData(
                            finalTimestamp,
                            sample.getX(),
                            sample.getY(),
                            sample.getZ()));
                }
            }
        }

        listener.onPPGDeviceData(list.toArray(new GyroscopeData[0]));
    }

    /**
     * Other data types return before the state change, so they neither set STREAMING nor cancel
     * the connect timeout.
     */
    private void onPpgData(PolarPpgData data) {
        if (data.getType() != PolarPpgData.PpgDataType.PPG3_AMBIENT1) {
            // Unknown data found. Silently ignore for now.
            return;
        }

        if (setState(PPGDeviceState.STREAMING)) {
            this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
            this.stopTimeoutThread();
        }

        List<PPGData> list = new ArrayList<>();
        for (PolarPpgData.PolarPpgSample sample : data.getSamples()) {
            // Channels 0 to 2 become the three-value signal and channel 3 is passed separately,
            // matching the four channels requested in ppgSetting.
            long s0 = sample.getChannelSamples().get(0);
            long s1 = sample.getChannelSamples().get(1);
            long s2 = sample.getChannelSamples().get(2);
            long a1 = sample.getChannelSamples().get(3);
            long timeStamp = sample.getTimeStamp();

            if (this.timestampOrigin > 0) {
                synchronized (mLock) {
                    if (this.startTimestamp < 0) {
                        this.startTimestamp = timeStamp;
                        this.timeOffsetSeconds = (System.currentTimeMillis() - this.timestampOrigin) / 1000.0;
                    }
                }

                if (this.startTimestamp < 0) {
                    Log.w(TAG, "Sample was dropped due to illegal time calculation (probably due to context switch).");
                } else if (timeStamp < this.startTimestamp) {
                    Log.w(TAG, "Sample was dropped due to its timestamp smaller than the mStartTime");
                } else {
                    double finalTimestamp = ((timeStamp - this.startTimestamp) / 1e9) + this.timeOffsetSeconds;
                    list.add(new PPGData(
                            finalTimestamp,
                            new double[]{s0, s1, s2},
                            a1));
                }
            }
        }

        listener.onPPGDeviceData(list.toArray(new PPGData[0]));
    }


    /* ----------------------------------------------------
     -------------------- Streaming         --------------
     -----------------------------------------------------*/
    private void startAccStreaming() {
        if (this.accSetting == null) {
            return;
        }

        // An earlier subscription is disposed before being replaced, so a restart doesn't leave
        // two subscriptions delivering.
        if (this.accDisposable != null) {
            this.accDisposable.dispose();
        }

        // Batches are handled on an io thread; an error ends this subscription and the no-op
        // handler reports nothing to the listener.
        this.accDisposable = api.startAccStreaming(this.deviceId, this.accSetting)
                .observeOn(Schedulers.io())
                .subscribe(
                        this::onAccelerometerData,
                        PolarPPGSignalDevice::ignoreAccError
                );
    }

    private static void ignoreAccError(Throwable error) {
    }

    private void startGyroStreaming() {
        if (this.gyroSetting == null) {
            return;
        }

        if (this.gyroDisposable != null) {
            this.gyroDisposable.dispose();
        }

        this.gyroDisposable = api.startGyroStreaming(this.deviceId, this.gyroSetting)
                .observeOn(Schedulers.io())
                .subscribe(
                        this::onGyroData,
                        PolarPPGSignalDevice::ignoreGyroError
                );
    }

    private static void ignoreGyroError(Throwable error) {
    }

    private void startPpgStreaming() {
        if (this.ppgDisposable != null) {
            this.ppgDisposable.dispose();
        }

        this.ppgDisposable = api.startPpgStreaming(this.deviceId, this.ppgSetting)
                .observeOn(Schedulers.io())
                .subscribe(
                        this::onPpgData,
                        PolarPPGSignalDevice::ignorePpgError
                );
    }

    private static void ignorePpgError(Throwable error) {
    }

    /**
     * Enabling resets the anchor and records the wall clock, so the next sample from any stream
     * anchors the time base. Disabling sets the origin to -1, so later samples are skipped, while
     * startTimestamp keeps its value.
     */
    @Override
    public void setTimestampEnabled(boolean enable) {
        if (enable) {
            this.startTimestamp = -1;
        }
        this.timestampOrigin = enable ? System.currentTimeMillis() : -1;
    }

    /**
     * Runs on an io thread once SDK mode is on: clears old subscriptions, sleeps three seconds,
     * then starts PPG, gyroscope and accelerometer in that order. An interrupt during the sleep
     * restores the interrupt flag and starts the streams at once.
     */
    private void startStreams() {
        this.disposeStreams();

        // Wait before starting the streams.
        try {
            TimeUnit.SECONDS.sleep(3);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        this.startPpgStreaming();
        this.startGyroStreaming();
        this.startAccStreaming();
    }

    private void disposeStreams() {
        if (this.ppgDisposable != null) {
            this.ppgDisposable.dispose();
            this.ppgDisposable = null;
        }
        if (this.gyroDisposable != null) {
            this.gyroDisposable.dispose();
            this.gyroDisposable = null;
        }
        if (this.accDisposable != null) {
            this.accDisposable.dispose();
            this.accDisposable = null;
        }
    }

    private void startTimeoutThread() {
        this.timeoutThread = new HandlerThread("PolarConnectionTimeout");
        this.timeoutThread.start();

        synchronized (mLock) {
            this.timeoutHandler = new Handler(timeoutThread.getLooper());
        }
    }

    /**
     * Runs on an io thread for the first batch: quitSafely and then join wait for the timeout
     * thread to end before the reference is dropped. The handler is nulled under mLock in finally,
     * even if join is interrupted.
     */
    private void stopTimeoutThread() {
        try {
            if (this.timeoutThread != null) {
                this.timeoutThread.quitSafely();
                this.timeoutThread.join();
                this.timeoutThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // Thread was already null
        } finally {
            synchronized (mLock) {
                this.timeoutHandler = null;
            }
        }
    }
}
