/*
 * Java side of a native driver. The constructor asks native init for a handle, and every later
 * call passes that handle to a static native method. A zero handle means there is no live native
 * instance, so each public method throws an INTERNAL HealthMonitorException when the handle is
 * zero. terminate releases the handle and zeroes it, so all later calls throw, while terminateCore
 * leaves the handle in place. Results, messages and license messages come back as objects that the
 * native side builds.
 */
package ai.velteren.sdk.processing;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.session.demographics.SubjectDemographic;
import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.frames.camera.CameraConfig;
import ai.velteren.sdk.license.LicenseAuthenticationData;
import ai.velteren.sdk.license.LicenseMessage;
import ai.velteren.sdk.logging.SessionFolder;
import ai.velteren.sdk.ppg_data.AccelerometerConfig;
import ai.velteren.sdk.ppg_data.GyroscopeConfig;
import ai.velteren.sdk.ppg_data.ppg_device.PPGSensorConfig;
import ai.velteren.sdk.session.EnabledVitalSigns;

import android.content.Context;
import android.graphics.Bitmap;

import frames.FrameSensorsMetadata;

import java.util.List;

class SDKDriverImpl implements SDKDriver {

    /**
     * Zero is the only value treated as invalid. If init returns 0, every method throws from the
     * start.
     */
    private long nativeHandle;

    SDKDriverImpl(
            Context context,
            long sdkLoadTime,
            String version,
            String assetsFolder,
            SessionFolder sessionFolder,
            LicenseAuthenticationData licenseAuthenticationData,
            String androidCertificatePath,
            List<CameraConfig> cameras,
            List<PPGSensorConfig> ppgDevices,
            List<AccelerometerConfig> accelerometers,
            List<GyroscopeConfig> gyroscopes,
            int slot,
            SubjectDemographic subjectDemographic,
            CoreDriverOperationMode operationMode,
            boolean enforceLicenseVerification) {
        // The lists are turned into arrays, so sessionFolder, operationMode and each list must be
        // non-null. Missing demographics become -1 or -1.0. Sex is sent as its enum ordinal, so
        // reordering that enum changes the value native code receives.
        this.nativeHandle =init(
                context,
                sdkLoadTime,
                version,
                assetsFolder,
                context.getFilesDir().getPath(),
                sessionFolder.getFullPath(),
                licenseAuthenticationData,
                androidCertificatePath,
                cameras.toArray(new CameraConfig[0]),
                ppgDevices.toArray(new PPGSensorConfig[0]),
                accelerometers.toArray(new AccelerometerConfig[0]),
                gyroscopes.toArray(new GyroscopeConfig[0]),
                operationMode.getMode(),
                slot,
                subjectDemographic != null && subjectDemographic.getSex() != null ? subjectDemographic.getSex().ordinal() : -1,
                subjectDemographic != null && subjectDemographic.getAge() != null ? subjectDemographic.getAge().doubleValue() : -1.0,
                subjectDemographic != null && subjectDemographic.getWeight() != null ? subjectDemographic.getWeight().doubleValue() : -1.0,
                operationMode.isEncryptLogs(),
                enforceLicenseVerification);
    }


    /**
     * The native layer receives slot as cameraIndex, and it gets the files directory path
     * separately from the assets and session folders.
     */
    private static native long init(Context context, long sdkLoadTime, String version, String assetsFolder, String filesFolder, String sessionFolder, LicenseAuthenticationData data, String androidCertificatePath, CameraConfig[] cameras, PPGSensorConfig[] ppgDevices, AccelerometerConfig[] accelerometers, GyroscopeConfig[] gyroscopes, int mode, int cameraIndex, int sex, double age, double weight, boolean encryptLogs, boolean enforceLicenseVerification);

    private static native void terminate(long handle);

    /**
     * Returns an int status; the Java start method treats any non-zero value as a failure.
     */
    private static native int start(long handle, String folderName, long enabledVitals, long startTimestamp, String measurementMetadata);

    private static native CoreProcessResult process(long handle, String cameraSensorID, Bitmap bitmap, int orientation, double timestamp, String frameMetadata);

    private static native void process_ppg_data(long handle, String ppgSensorID, double[][] timestampAndPPG, double ambient);

    private static native LicenseMessage read_license(long handle);

    private static native CoreMessage poll_message(long handle);

    private static native void terminate_core(long handle);

    private static native VitalSignsResults stop(long handle, long enabledVitals);

    @Override
    public LicenseMessage pollLicenseMessage() {
        // Guard shared by every public method: the handle is zero when init returned 0 or
        // terminate has already run.
        if (this.nativeHandle == 0L) {
            throw new HealthMonitorException("INTERNAL", 80001);
        }
        return read_license(this.nativeHandle);
    }

    @Override
    public CoreMessage pollMessage() {
        if (this.nativeHandle == 0L) {
            throw new HealthMonitorException("INTERNAL", 80001);
        }
        return poll_message(this.nativeHandle);
    }

    @Override
    public CoreProcessResult process(CoreProcessData processData) throws HealthMonitorException {
        if (this.nativeHandle == 0L) {
            throw new HealthMonitorException("INTERNAL", 80001);
        }

        FrameSensorsMetadata frame_metadata = processData.getFrameMetadata();
        // BitmapInfo's face-up angle is passed as the orientation argument. The frame metadata is
        // passed as CSV text, or null when there is none.
        return process(this.nativeHandle, processData.getCameraId(), processData.getBitmapInfo().getBitmap(), processData.getBitmapInfo().getFaceUpAngle(), processData.getTimestamp(), frame_metadata != null ? frame_metadata.toCSV() : null);
    }

    @Override
    public void process(CoreProcessPPGData processData) {
        if (this.nativeHandle == 0L) {
            throw new HealthMonitorException("INTERNAL", 80001);
        }
        // Sends the rows, the sensor ID and the batch's single ambient value; for motion sensors
        // that value is 0.
        process_ppg_data(this.nativeHandle, processData.getSensorID(), processData.getData(), processData.getAmbient());
    }


    @Override
    public void start(CoreMeasurementData measurementData) throws HealthMonitorException {
        if (this.nativeHandle == 0L) {
            throw new HealthMonitorException("INTERNAL", 80001);
        }
        // A missing measurement folder is sent as an empty name rather than null.
        String measurementFolder = measurementData.getMeasurementFolder() != null ?
                measurementData.getMeasurementFolder().getMeasurementFolderName() :
                "";
        // The enabled vital signs are passed as a long bitmask, and the metadata as its JSON
        // string.
        int returnCode = start(this.nativeHandle, measurementFolder, measurementData.getMeasuredVitalSigns().getEnabledVitalsSigns(), measurementData.getStartTimestamp(), measurementData.getMeasurementMetadata().toJson());
        // The native status code becomes the error code of an INITIALIZATION exception, so callers
        // see the core's own code.
        if (returnCode != 0) {
            throw new HealthMonitorException("INITIALIZATION", returnCode);
        }
    }

    @Override
    public VitalSignsResults stop(EnabledVitalSigns enabledVitalSigns) throws HealthMonitorException {
        if (this.nativeHandle == 0L) {
            throw new HealthMonitorException("INTERNAL", 80001);
        }

        // stop leaves nativeHandle unchanged, so later calls still pass the guard.
        return stop(this.nativeHandle, enabledVitalSigns.getEnabledVitalsSigns());
    }

    @Override
    public void terminate() {
        if (this.nativeHandle == 0L) {
            throw new HealthMonitorException("INTERNAL", 80001);
        }
        // The native release runs first and the handle is zeroed afterwards, so a second terminate
        // throws instead of releasing the handle twice.
        terminate(this.nativeHandle);
        this.nativeHandle = 0L;
    }

    @Override
    public void terminateCore() throws HealthMonitorException {
        if (this.nativeHandle == 0L) {
            throw new HealthMonitorException("INTERNAL", 80001);
        }
        // Unlike terminate, this does not clear the handle, so the other methods remain callable
        // from the Java side afterwards.
        terminate_core(this.nativeHandle);
    }
}
