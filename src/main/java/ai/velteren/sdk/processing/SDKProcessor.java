/*
 * Passes a session's frames and sensor batches to the core, and passes the core's output on.
 * Output reaches the listener given in setListener, except frame results, which
 * process(BitmapImageData) returns directly. Sensor batches carry a sensor id and return nothing.
 * The licence check and a measurement are begun separately, through startLicense and
 * startMeasuring.
 */
package ai.velteren.sdk.processing;

import ai.velteren.sdk.frames.BitmapImageData;
import ai.velteren.sdk.internal.MeasurementFolder;
import ai.velteren.sdk.ppg_data.AccelerometerData;
import ai.velteren.sdk.ppg_data.GyroscopeData;
import ai.velteren.sdk.ppg_data.PPGData;
import ai.velteren.sdk.session.EnabledVitalSigns;

/**
 * Feeds a session's frames and sensor samples to the core and reports what the core computes to
 * its listener.
 */
public interface SDKProcessor {

    void setListener(SDKProcessorListener listener);

    void startLicense();

    /**
     * The folder may be null when the measurement has none.
     */
    void startMeasuring(MeasurementFolder measurementFolder, EnabledVitalSigns enabledVitalSigns);

    /**
     * Returns the core's result for the frame, or null when there is none.
     */
    CoreProcessResult process(BitmapImageData imageData);

    void process(AccelerometerData[] data, String sensorId);

    void process(GyroscopeData[] data, String sensorId);

    void process(PPGData[] data, String sensorId);

    void stop();

    void terminate();
}
