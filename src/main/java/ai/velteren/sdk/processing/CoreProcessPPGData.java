/*
 * Converts a batch of PPG, accelerometer or gyroscope samples into a two-dimensional array of
 * per-sample rows. SDKDriverImpl.process hands those rows to native code along with the sensor ID
 * and the ambient value. Each constructor reads one sample type, records the first sample's
 * timestamp, and builds rows that begin with each sample's own timestamp. Frame metadata is always
 * null for these objects.
 */
package ai.velteren.sdk.processing;

import ai.velteren.sdk.ppg_data.AccelerometerData;
import ai.velteren.sdk.ppg_data.GyroscopeData;
import ai.velteren.sdk.ppg_data.PPGData;

import extractors.AccelerometerXExtractor;
import extractors.AccelerometerYExtractor;
import extractors.AccelerometerZExtractor;
import extractors.GyroscopeXExtractor;
import extractors.GyroscopeYExtractor;
import extractors.GyroscopeZExtractor;

import frames.FrameSensorsMetadata;

import java.util.Arrays;

public class CoreProcessPPGData {

    private final String sensorId;
    private final double timestamp;
    private double ambient; // the first PPG sample's ambient value; 0 for other sensors
    private final FrameSensorsMetadata frameMetadata;
    private final double[][] data; // rows: timestamp + data (+ ambient for PPG)

    /**
     * Requires a non-empty array: with zero samples, timestamps[0] throws
     * ArrayIndexOutOfBoundsException.
     */
    CoreProcessPPGData(PPGData[] ppgData, String ppgSensorID) {
        double[] timestamps = Arrays.stream(ppgData).mapToDouble(PPGData::getTimestamp).toArray();
        double[][] ppgValues = new double[ppgData.length][];
        double[] ambientValues = Arrays.stream(ppgData).mapToDouble(PPGData::getAmbient).toArray();

        this.timestamp = timestamps[0];
        this.ambient = ambientValues[0];
        this.frameMetadata = null;
        this.sensorId = ppgSensorID;
        // The loop collects each sample's getPPG array, which is copied into its row below. Rows
        // can differ in length when samples carry different channel counts.
        for (int i = 0; i< ppgData.length; i++) {
            ppgValues[i] =  ppgData[i].getPPG();
        }

        this.data = new double[timestamps.length][];
        for (int i = 0; i< timestamps.length; i++) {
            double timestamp = timestamps[i];
            double[] ppgValue = ppgValues[i];
            double ambientValue = ambientValues[i];
            // One slot for the timestamp, then the PPG channels, then one slot for ambient. A
            // sample at 2.5 with PPG {7, 8} and ambient 0.3 gives the row {2.5, 7, 8, 0.3}.
            this.data[i] = new double[1 + ppgValue.length + 1];
            this.data[i][0] = timestamp;
            System.arraycopy(ppgValue, 0, this.data[i], 1, ppgValue.length);
            this.data[i][ppgValue.length + 1] = ambientValue;
        }
    }

    /**
     * Each row is {timestamp, x, y, z}, read through the extractor functions. An empty array fails
     * on timestamps[0].
     */
    CoreProcessPPGData(AccelerometerData[] accelerometerData, String accelerometerSensorID) {
        double[] timestamps = Arrays.stream(accelerometerData).mapToDouble(AccelerometerData::getTimestamp).toArray();
        double[] X = Arrays.stream(accelerometerData).mapToDouble(new AccelerometerXExtractor()).toArray();
        double[] Y = Arrays.stream(accelerometerData).mapToDouble(new AccelerometerYExtractor()).toArray();
        double[] Z = Arrays.stream(accelerometerData).mapToDouble(new AccelerometerZExtractor()).toArray();

        this.timestamp = timestamps[0];
        this.frameMetadata = null;
        this.sensorId = accelerometerSensorID;

        this.data = new double[timestamps.length][];
        for (int i = 0; i< timestamps.length; i++) {
            double timestamp = timestamps[i];
            double x = X[i];
            double y = Y[i];
            double z = Z[i];
            this.data[i] = new double[4];
            this.data[i][0] = timestamp;
            this.data[i][1] = x;
            this.data[i][2] = y;
            this.data[i][3] = z;
        }
    }

    /**
     * Uses the same four-column layout as the accelerometer constructor, with the same failure on
     * empty input, but reads through the gyroscope extractors.
     */
    CoreProcessPPGData(GyroscopeData[] gyroscopeData, String gyroscopeSensorID) {
        double[] timestamps = Arrays.stream(gyroscopeData).mapToDouble(GyroscopeData::getTimestamp).toArray();
        double[] X = Arrays.stream(gyroscopeData).mapToDouble(new GyroscopeXExtractor()).toArray();
        double[] Y = Arrays.stream(gyroscopeData).mapToDouble(new GyroscopeYExtractor()).toArray();
        double[] Z = Arrays.stream(gyroscopeData).mapToDouble(new GyroscopeZExtractor()).toArray();

        this.timestamp = timestamps[0];
        this.frameMetadata = null;
        this.sensorId = gyroscopeSensorID;

        this.data = new double[timestamps.length][];
        for (int i = 0; i< timestamps.length; i++) {
            double timestamp = timestamps[i];
            double x = X[i];
            double y = Y[i];
            double z = Z[i];
            this.data[i] = new double[4];
            this.data[i][0] = timestamp;
            this.data[i][1] = x;
            this.data[i][2] = y;
            this.data[i][3] = z;
        }
    }


    /**
     * Returns the internal array itself, so any change a caller makes alters what a later process
     * call sends.
     */
    public double[][] getData() {
        return data;
    }

    public FrameSensorsMetadata getFrameMetadata() {
        return frameMetadata;
    }

    public String getSensorID() {
        return sensorId;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public double getAmbient() {
        return ambient;
    }
}
