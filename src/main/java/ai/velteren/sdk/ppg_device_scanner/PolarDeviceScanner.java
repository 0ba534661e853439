package ai.velteren.sdk.ppg_device_scanner;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDevice;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDeviceScanner;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDeviceScannerListener;
import ai.velteren.sdk.ppg_data.ppg_device.PPGDeviceType;
import ai.velteren.sdk.utils.BluetoothUtils;
import ai.velteren.sdk.utils.Dependencies;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.polar.sdk.api.PolarBleApi;
import com.polar.sdk.api.PolarBleApiDefaultImpl;
import com.polar.sdk.api.model.PolarDeviceInfo;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * The class that implements the {@link PPGDeviceScanner} interface for Polar devices.
 */
class PolarDeviceScanner implements PPGDeviceScanner {
    private final Context context;
    private final PolarBleApi polarApi;
    private final PPGDeviceScannerListener listener;
    /**
     * Non-null and not disposed exactly while a scan runs; isScanning, stop and the timeout all
     * depend on this.
     */
    private Disposable scanSubscription;
    private final Object lock = new Object();
    private HandlerThread handlerThread;
    private Handler handler;
    private Runnable timeoutTask;

    /**
     * Initializes the device scanner for Polar devices.
     *
     * @param applicationContext The application context.
     * @param polarListener      PPG device scan listener for the Polar device scanner.
     */
    PolarDeviceScanner(Context applicationContext, PPGDeviceScannerListener polarListener) {
        if (!Dependencies.hasPolarDependencies()) throw new HealthMonitorException("INITIALIZATION", 7010);
        context = applicationContext;
        polarApi = PolarBleApiDefaultImpl.defaultImplementation(applicationContext,
                new HashSet<>(Arrays.asList(
                        PolarBleApi.PolarBleSdkFeature.FEATURE_POLAR_SDK_MODE,
                        PolarBleApi.PolarBleSdkFeature.FEATURE_BATTERY_INFO,
                        PolarBleApi.PolarBleSdkFeature.FEATURE_POLAR_ONLINE_STREAMING,
                        PolarBleApi.PolarBleSdkFeature.FEATURE_POLAR_DEVICE_TIME_SETUP,
                        PolarBleApi.PolarBleSdkFeature.FEATURE_DEVICE_INFO)));
        listener = polarListener;
    }

    private boolean isScanning() {
        return scanSubscription != null && !scanSubscription.isDisposed();
    }

    /**
     * Keeps only connectable devices whose name contains "sense". The name is lowercased with a
     * fixed locale so the match does not vary with the device language.
     */
    private boolean isSenseDevice(PolarDeviceInfo polarDeviceInfo) {
        return polarDeviceInfo.getName().toLowerCase(Locale.US).contains("sense") && polarDeviceInfo.isConnectable();
    }

    /**
     * Runs on the timeout thread. If stop already disposed the subscription, this does nothing, so
     * onPPGDeviceScanFinished fires only when the timeout itself ends the scan. Synchronized with
     * start, stop and onScanError, so only one of them ends a scan.
     */
    private synchronized void onScanTimeout() {
        if (!isScanning()) return;
        scanSubscription.dispose();
        stopTimeoutThread();
        listener.onPPGDeviceScanFinished();
    }

    private void onDeviceFound(PolarDeviceInfo polarDeviceInfo) throws Throwable {
        listener.onPPGDeviceDiscovered(new PPGDevice(PPGDeviceType.POLAR, polarDeviceInfo.getDeviceId()));
    }

    /**
     * A new thread is created for every scan, and stopTimeoutThread quits it.
     */
    private void startTimeoutThread() {
        handlerThread = new HandlerThread("PPGDeviceScanTimeout");
        handlerThread.start();
        synchronized (lock) {
            handler = new Handler(handlerThread.getLooper());
        }
    }

    /**
     * Called only after isScanning was true, or from onScanError once handler is set, so
     * startTimeoutThread has already set handler and handlerThread.
     */
    private void stopTimeoutThread() {
        handler.removeCallbacksAndMessages(null);
        try {
            handlerThread.quitSafely();
            handlerThread = null;
        } catch (NullPointerException npe) {
            // ignored
        } finally {
            synchronized (lock) {
                handler = null;
            }
        }
    }

    /**
     * Runs on an io thread when the scan fails, for example when Bluetooth turns off. The failed
     * subscription has already disposed itself, so stop and the timeout would do nothing: this
     * ends the timeout and tells the listener that the scan finished. If a newer scan is running,
     * the error is not its own and is ignored.
     *
     * @param throwable The error that ended the scan.
     */
    private synchronized void onScanError(Throwable throwable) {
        if (isScanning() || handler == null) return;
        stopTimeoutThread();
        listener.onPPGDeviceScanFinished();
    }

    /**
     * {@inheritDoc}
     *
     * @throws HealthMonitorException if Bluetooth is not enabled or the required Bluetooth permissions are missing.
     */
    @Override
    public void start() {
        start(60);
    }

    /**
     * {@inheritDoc}
     *
     * @throws HealthMonitorException if Bluetooth is not enabled or the required Bluetooth permissions are missing.
     * @param timeoutSeconds The scan timeout in seconds; a value &le; 0 will set the timeout to 60 seconds.
     */
    @Override
    public synchronized void start(long timeoutSeconds) {
        // Cancels any running scan and its pending timeout first, so at most one subscription and
        // one timeout thread exist.
        stop();
        BluetoothUtils.verifyBluetoothEnabled(context);
        if (!BluetoothUtils.hasBluetoothPermissions(context))
            throw new HealthMonitorException("DEVICE", 20);
        // For example 0 or -5 become 60 seconds, the same as start().
        if (timeoutSeconds <= 0) timeoutSeconds = 60;
        // Both subscription and delivery use the io scheduler, so listener callbacks arrive on a
        // background thread. A scan error ends the scan as the timeout does (onScanError).
        scanSubscription = polarApi.searchForDevice()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter(this::isSenseDevice)
                .subscribe(this::onDeviceFound, this::onScanError);
        startTimeoutThread();
        timeoutTask = this::onScanTimeout;
        // The delay is in milliseconds: 60 seconds gives 60000.
        handler.postDelayed(timeoutTask, timeoutSeconds * 1000);
    }

    @Override
    public synchronized void stop() {
        // Does nothing when no scan is running. Unlike the timeout, stopping never calls
        // onPPGDeviceScanFinished.
        if (!isScanning()) return;
        scanSubscription.dispose();
        stopTimeoutThread();
    }
}
