/*
 * Consumes session messages and drives three file loggers and an event log through one
 * measurement. MEASUREMENT_START calls start() with the folder path, FINAL_RESULTS or a TERMINATED
 * state calls stop(), and every other message adds rows in between. consume() and the sampler
 * share this object's lock: consume runs on the dispatching thread, and the sampler runs on the
 * logger's own HandlerThread, which the constructor starts. The sampling flag and the events
 * buffer are the state the two paths share.
 */
package ai.velteren.sdk.logging;

import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.alerts.WarningData;
import ai.velteren.sdk.api.session.SessionState;
import ai.velteren.sdk.api.vital_signs.VitalSign;
import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.internal.MeasurementFolder;
import ai.velteren.sdk.internal.MeasurementInfo;
import ai.velteren.sdk.session.MeasurementResults;
import ai.velteren.sdk.session.dispatcher.SessionMessage;
import ai.velteren.sdk.session.dispatcher.SessionMessageConsumer;

import android.os.Handler;
import android.os.HandlerThread;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a measurement's logs into its measurement folder. A measurement start starts every
 * logger in that folder; the final results (or the session's termination) stop them, which writes
 * their files. In between, each live vital sign is a row of the vital-signs log, the final results
 * are its last row and the RRI log's rows, the device-runtime log samples the battery every
 * sampling interval, and the session's states, warnings and errors go to a session log named
 * after the session. A null logger is skipped. Without a measurement folder nothing is written.
 */
public class SessionLogger implements SessionMessageConsumer {

    /**
     * Columns of the events log: CSVBuffer supplies the index, and logEvent supplies the time,
     * event name and value.
     */
    private static final String HEADER = "Index,Time,Event,Value";

    private final VitalSignsLogger vitalSignsLogger;
    private final VitalSignsLogger rriLogger;
    private final DeviceRuntimeCSVLogger deviceRuntimeLogger;
    private final String sessionName;
    /**
     * Delay between device-runtime samples, passed to postDelayed as milliseconds.
     */
    private final long samplingIntervalMillis;

    private final HandlerThread thread = new HandlerThread("session_logger_thread");
    private final Handler handler;
    /**
     * One Runnable instance, so removeCallbacks in stop() finds every pending post of it.
     */
    private final Runnable sampler = this::sampleDeviceRuntime;
    /**
     * Guarded by this object's lock; written from consume and read by sampleDeviceRuntime on the
     * handler thread.
     */
    private boolean sampling;

    /**
     * Non-null only between a start with a folder and the next write of the events.
     */
    private CSVBuffer events;

    public SessionLogger(VitalSignsLogger vitalSignsLogger,
                         VitalSignsLogger rriLogger,
                         DeviceRuntimeCSVLogger deviceRuntimeLogger,
                         String sessionName,
                         long samplingIntervalMillis) {
        this.vitalSignsLogger = vitalSignsLogger;
        this.rriLogger = rriLogger;
        this.deviceRuntimeLogger = deviceRuntimeLogger;
        this.sessionName = sessionName;
        this.samplingIntervalMillis = samplingIntervalMillis;
        // The thread must be started before its looper is read, since getLooper returns null for a
        // thread that has not started.
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Runs on the dispatching thread, so the files are written before later consumers of the
     * same final results (the logs exporter) run.
     */
    @Override
    public synchronized void consume(SessionMessage message) {
        switch (message.getType()) {
            case MEASUREMENT_START:
                MeasurementFolder folder = ((MeasurementInfo) message.getData()).getMeasurementFolder();
                // A measurement without a folder still starts the loggers, with a null directory
                // that they ignore.
                start(folder != null ? folder.getFullPath() : null);
                break;

            case VITAL_SIGN:
                if (vitalSignsLogger != null) {
                    // Each live vital sign is wrapped as a one-item result, so the same log method
                    // serves live and final results.
                    vitalSignsLogger.log(new VitalSignsResults(Collections.singletonList((VitalSign) message.getData())));
                }
                break;

            case FINAL_RESULTS:
                VitalSignsResults results = ((MeasurementResults) message.getData()).getVitalSignsResults();
                // Null final results still reach stop(), so the buffered logs are written.
                if (results != null) {
                    if (vitalSignsLogger != null) {
                        vitalSignsLogger.log(results);
                    }
                    if (rriLogger != null) {
                        rriLogger.log(results);
                    }
                }
                stop();
                break;

            case SESSION_STATE:
                SessionState state = (SessionState) message.getData();
                logEvent("SessionState", state.name());
                // A session terminated during a measurement sends no final results.
                if (state == SessionState.TERMINATED) {
                    stop();
                }
                break;

            case WARNING:
                WarningData warning = (WarningData) message.getData();
                // Warnings and errors are logged as domain:code, so a domain D with code 3 gives
                // "D:3".
                logEvent("Warning", warning.getDomain() + ":" + warning.getCode());
                break;

            case ERROR:
                ErrorData error = (ErrorData) message.getData();
                logEvent("Error", error.getDomain() + ":" + error.getCode());
                break;
        }
    }

    private void start(String directory) {
        if (vitalSignsLogger != null) {
            vitalSignsLogger.start(directory);
        }
        if (rriLogger != null) {
            rriLogger.start(directory);
        }
        if (deviceRuntimeLogger != null) {
            deviceRuntimeLogger.start(directory);
            // Without a folder the samples could never be written, so none are taken.
            if (directory != null) {
                sampling = true;
                // The first sample is taken at once, and each sample posts the next one after the
                // interval.
                handler.post(sampler);
            }
        }
        // Events are kept only while a measurement has a folder to write them to.
        events = null;
        if (directory != null) {
            events = new CSVBuffer(HEADER);
            // A fresh buffer per measurement, so event rows number from 0 again.
            events.start(directory);
        }
    }

    private void stop() {
        if (vitalSignsLogger != null) {
            // Every logger is stopped in turn, and stopping writes its file.
            vitalSignsLogger.stop();
        }
        if (rriLogger != null) {
            rriLogger.stop();
        }
        if (deviceRuntimeLogger != null) {
            // Cleared before removeCallbacks: a sampler already taken off the queue and waiting
            // for this lock then returns without logging or reposting.
            sampling = false;
            handler.removeCallbacks(sampler);
            // Written after sampling stops, so no sample is taken once the file is written.
            deviceRuntimeLogger.stop();
        }
        // Writes the events log and drops it, so events that arrive before the next start are not
        // logged.
        writeEvents();
    }

    /**
     * Takes one device-runtime sample and schedules the next, until stop() clears sampling.
     */
    private synchronized void sampleDeviceRuntime() {
        if (!sampling) {
            return;
        }
        deviceRuntimeLogger.log();
        // With a 1000 ms interval, samples land about once a second until stop() clears the flag.
        handler.postDelayed(sampler, samplingIntervalMillis);
    }

    private void logEvent(String event, String value) {
        if (events == null) {
            return;
        }
        events.row(CSVBuffer.time(), event, value);
    }

    private void writeEvents() {
        if (events == null) {
            return;
        }
        // Example name: "SessionLog_<sessionName>_<yyyy-MM-dd_HH-mm-ss>.csv", or
        // "SessionLog_<yyyy-MM-dd_HH-mm-ss>.csv" for a session without a name.
        String date = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        events.write(sessionName != null
                ? String.format(Locale.US, "SessionLog_%s_%s.csv", sessionName, date)
                : String.format(Locale.US, "SessionLog_%s.csv", date));
        // Until the next measurement start, events are not kept.
        events = null;
    }
}
