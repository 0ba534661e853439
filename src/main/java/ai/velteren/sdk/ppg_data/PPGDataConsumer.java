/*
 * Callbacks that a PPGDataProducer calls. Samples arrive in arrays, with one overload per sensor
 * kind, so accelerometer, gyroscope and PPG batches come through separate calls.
 */
package ai.velteren.sdk.ppg_data;

import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.ppg_device_scanner.PPGDeviceInfo;

/**
 * Receives what a {@link PPGDataProducer} reports: readiness, sample batches, device info,
 * battery level, errors, connection failure and disconnection.
 */
public interface PPGDataConsumer {
    /**
     * A boxed Integer, unlike the int of PPGDeviceInfoListener, so a null level can be passed.
     */
    void onPPGDataProducerBatteryLevel(Integer batteryLevel);

    void onPPGDataProducerConnectionFailure();

    void onPPGDataProducerConsume(AccelerometerData[] data);

    void onPPGDataProducerConsume(GyroscopeData[] data);

    void onPPGDataProducerConsume(PPGData[] data);

    void onPPGDataProducerDeviceInfo(PPGDeviceInfo deviceInfo);

    void onPPGDataProducerDisconnected();

    void onPPGDataProducerError(ErrorData errorData);

    void onPPGDataProducerReady();
}
