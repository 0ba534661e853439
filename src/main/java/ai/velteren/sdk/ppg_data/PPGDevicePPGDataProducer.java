/*
 * Links a PPG signal device to its registered consumers. Device callbacks arrive on the device's
 * own thread and are reposted to a dedicated HandlerThread. There each event is passed to every
 * consumer while holding a lock that also guards adding and removing consumers. Null or empty data
 * arrays are dropped before posting, and only the STREAMING and DISCONNECTED state changes reach
 * consumers, as ready and disconnected. start makes this object the device listener and connects.
 * stop detaches it, disconnects and ends the thread, and the config getters simply delegate to the
 * device.
 */
package ai.velteren.sdk.ppg_data;

import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDeviceInfo;
import ai.velteren.sdk.ppg_data.ppg_device.PPGDeviceListener;
import ai.velteren.sdk.ppg_data.ppg_device.PPGDeviceState;
import ai.velteren.sdk.ppg_data.ppg_device.PPGSensorConfig;
import ai.velteren.sdk.ppg_data.ppg_device.PPGSignalDevice;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

public class PPGDevicePPGDataProducer implements PPGDataProducer, PPGDeviceListener {

    /**
     * Guarded by lock. Delivery follows registration order, and a consumer added twice receives
     * every event twice.
     */
    private final List<PPGDataConsumer> consumers = new ArrayList<>();
    private final Object lock = new Object();
    /**
     * Started in the constructor, so each instance owns a running looper thread until stop.
     */
    private final HandlerThread consumerThread = new HandlerThread("ppg_device_consumers_thread");
    /**
     * Bound to the consumer thread's looper, so every notify runs there, one at a time, in the
     * order posted.
     */
    private final Handler handler;
    private final PPGSignalDevice device;

    public PPGDevicePPGDataProducer(PPGSignalDevice device) {
        this.device = device;
        consumerThread.start();
        handler = new Handler(consumerThread.getLooper());
    }

    private void notifyConnectionFailure() {
        synchronized (lock) {
            // Over a copy: a session removes itself from the list as it terminates here.
            for (PPGDataConsumer consumer : new ArrayList<>(consumers)) {
                consumer.onPPGDataProducerConnectionFailure();
            }
        }
    }

    /**
     * Iterates the live list under the lock. Only the connection-failure and disconnect paths
     * iterate over a copy.
     */
    private void notifyError(ErrorData errorData) {
        synchronized (lock) {
            for (PPGDataConsumer consumer : consumers) {
                consumer.onPPGDataProducerError(errorData);
            }
        }
    }

    private void notifyDeviceInfo(PPGDeviceInfo info) {
        synchronized (lock) {
            for (PPGDataConsumer consumer : consumers) {
                consumer.onPPGDataProducerDeviceInfo(info);
            }
        }
    }

    private void notifyBatteryLevel(Integer level) {
        synchronized (lock) {
            for (PPGDataConsumer consumer : consumers) {
                consumer.onPPGDataProducerBatteryLevel(level);
            }
        }
    }

    /**
     * The same array instance is handed to every consumer in turn.
     */
    private void notifyAccelerometerData(AccelerometerData[] data) {
        synchronized (lock) {
            for (PPGDataConsumer consumer : consumers) {
                consumer.onPPGDataProducerConsume(data);
            }
        }
    }

    private void notifyGyroscopeData(GyroscopeData[] data) {
        synchronized (lock) {
            for (PPGDataConsumer consumer : consumers) {
                consumer.onPPGDataProducerConsume(data);
            }
        }
    }

    private void notifyPPGData(PPGData[] data) {
        synchronized (lock) {
            for (PPGDataConsumer consumer : consumers) {
                consumer.onPPGDataProducerConsume(data);
            }
        }
    }

    private void notifyReady() {
        synchronized (lock) {
            for (PPGDataConsumer consumer : consumers) {
                consumer.onPPGDataProducerReady();
            }
        }
    }

    private void notifyDisconnected() {
        synchronized (lock) {
            // Over a copy: a session removes itself from the list as it terminates here.
            for (PPGDataConsumer consumer : new ArrayList<>(consumers)) {
                consumer.onPPGDataProducerDisconnected();
            }
        }
    }

    @Override
    public void addConsumer(PPGDataConsumer consumer) {
        synchronized (lock) {
            consumers.add(consumer);
        }
    }

    @Override
    public AccelerometerConfig getAccelerometerConfig() {
        return device.getAccelerometerConfig();
    }

    @Override
    public GyroscopeConfig getGyroscopeConfig() {
        return device.getGyroscopeConfig();
    }

    @Override
    public PPGSensorConfig getPPGSensorConfig() {
        return device.getPPGSensorConfig();
    }

    /**
     * level may be null and is passed through unchanged.
     */
    @Override
    public void onPPGDeviceBatteryLevel(Integer level) {
        handler.post(() -> notifyBatteryLevel(level));
    }

    @Override
    public void onPPGDeviceConnectionFailure() {
        handler.post(this::notifyConnectionFailure);
    }

    @Override
    public void onPPGDeviceData(AccelerometerData[] data) {
        // Null or empty batches are dropped here, so consumers never receive an empty array.
        if (data == null || data.length == 0) {
            return;
        }
        // The lambda captures the array reference, so consumers see its contents as they are when
        // the message runs, not when it was posted.
        handler.post(() -> notifyAccelerometerData(data));
    }

    @Override
    public void onPPGDeviceData(GyroscopeData[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        handler.post(() -> notifyGyroscopeData(data));
    }

    @Override
    public void onPPGDeviceData(PPGData[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        handler.post(() -> notifyPPGData(data));
    }

    @Override
    public void onPPGDeviceError(ErrorData errorData) {
        handler.post(() -> notifyError(errorData));
    }

    @Override
    public void onPPGDeviceInfo(PPGDeviceInfo info) {
        handler.post(() -> notifyDeviceInfo(info));
    }

    @Override
    public void onPPGDeviceStateChange(PPGDeviceState state) {
        // All other states are ignored and produce no consumer callback.
        if (state == PPGDeviceState.STREAMING) {
            handler.post(this::notifyReady);
        }
        if (state == PPGDeviceState.DISCONNECTED) {
            handler.post(this::notifyDisconnected);
        }
    }

    @Override
    public void removeConsumer(PPGDataConsumer consumer) {
        synchronized (lock) {
            // Removes the first equal occurrence, and does nothing if the consumer is not
            // registered.
            consumers.remove(consumer);
        }
    }

    @Override
    public void setTimestampEnabled(boolean enabled) {
        device.setTimestampEnabled(enabled);
    }

    @Override
    public void start() {
        // The listener is set before connect(), so callbacks raised during connection are
        // received.
        device.setListener(this);
        device.connect();
    }

    @Override
    public void stop() {
        // The listener is detached before disconnect(). A session stops its producer as it
        // terminates and never starts it again, so the consumer thread ends here once the events
        // already posted are delivered.
        device.removeListener();
        device.disconnect();
        // Messages already queued still run, and anything posted after this is not delivered.
        consumerThread.quitSafely();
    }
}
