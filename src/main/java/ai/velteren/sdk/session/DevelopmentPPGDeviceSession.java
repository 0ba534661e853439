/*
 * Runs a PPG-device session in developer form over BaseSession, adding only an optional
 * measurement folder created at start; state, stop and terminate delegate unchanged.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.session.SessionState;
import ai.velteren.sdk.internal.MeasurementFolder;
import ai.velteren.sdk.ppg_data.PPGDataProducer;
import ai.velteren.sdk.processing.SDKProcessor;
import ai.velteren.sdk.session.dispatcher.SessionMessageDispatcher;
import ai.velteren.sdk.session.prerequisites.SessionPrerequisite;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class DevelopmentPPGDeviceSession extends BaseSession implements PPGDeviceDeveloperSession {

    DevelopmentPPGDeviceSession(PPGDataProducer ppgDataProducer,
                                SDKProcessor sdkProcessor,
                                SessionMessageDispatcher messageDispatcher,
                                SessionPrerequisite sessionPrerequisite,
                                VitalSignsPPGDeviceSessionConfiguration configuration) {
        super(ppgDataProducer, sdkProcessor, messageDispatcher, sessionPrerequisite, configuration);
    }

    @Override
    public SessionState getState() {
        return super.getState();
    }

    @Override
    public void start(long timeoutInSeconds) {
        // Folders are named as in the camera developer session, with a Locale.US timestamp to the
        // second under the configured session folder.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());

        // The Polar factory sets this flag from the logging option.
        if(configuration.isRequireMeasurementFolder()) {
            measurementFolder= new MeasurementFolder(configuration.getSessionFolder(), timestamp);
            File folder = new File(measurementFolder.getFullPath());
            boolean created = folder.mkdirs();
            // A false result from mkdirs, including when the directory already exists, throws
            // before super.start, so the base start is skipped and the measurementFolder field has
            // already been replaced.
            if(!created)
                throw new HealthMonitorException("RECORDER", 5001);
        }

        super.start(timeoutInSeconds);
    }


    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void terminate() {
        super.terminate();
    }
}
