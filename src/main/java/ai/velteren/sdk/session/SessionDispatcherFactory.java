/*
 * Assembles the message dispatcher for one session by subscribing consumers to message types. Each
 * listener the caller supplies adds its publishers, and a null listener adds nothing. Logging
 * options add a CSV session logger and a logs exporter. Developer mode with a development listener
 * adds a development publisher. The dispatcher is returned and no state is kept here.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.api.images.ImageListener;
import ai.velteren.sdk.api.session.SessionInfoListener;
import ai.velteren.sdk.api.session.ppg_device.PPGDeviceInfoListener;
import ai.velteren.sdk.api.vital_signs.VitalSignsListener;
import ai.velteren.sdk.logging.DeviceRuntimeCSVLogger;
import ai.velteren.sdk.logging.LogsExporter;
import ai.velteren.sdk.logging.RRICSVLogger;
import ai.velteren.sdk.logging.SessionLogger;
import ai.velteren.sdk.logging.VitalSignsCSVLogger;
import ai.velteren.sdk.session.consumers.AlertsPublisher;
import ai.velteren.sdk.session.consumers.DevelopmentPublisher;
import ai.velteren.sdk.session.consumers.EnabledVitalSignsPublisher;
import ai.velteren.sdk.session.consumers.ImagesPublisher;
import ai.velteren.sdk.session.consumers.LicenseInfoPublisher;
import ai.velteren.sdk.session.consumers.PPGDeviceInfoPublisher;
import ai.velteren.sdk.session.consumers.SessionStatePublisher;
import ai.velteren.sdk.session.consumers.VitalSignsPublisher;
import ai.velteren.sdk.session.dispatcher.SessionMessageDispatcher;
import ai.velteren.sdk.session.dispatcher.SessionMessageDispatcherImpl;
import ai.velteren.sdk.session.dispatcher.SessionMessageType;

import android.content.Context;
import android.os.BatteryManager;

import session.SessionOptions;

class SessionDispatcherFactory {

    /**
     * The context and measurement mode serve only the logging consumers. A session with no
     * listeners and no logging options gets a dispatcher with no consumers.
     */
    static SessionMessageDispatcher createDispatcher(
            Context context,
            MeasurementMode measurementMode,
            SessionInfoListener sessionInfoListener,
            VitalSignsListener vitalSignsListener,
            ImageListener imageListener,
            PPGDeviceInfoListener ppgDeviceInfoListener,
            DevelopmentListener developmentListener,
            SessionOptions options,
            boolean in_dev_mode
    ) {

        // A fresh dispatcher is made on each call, so sessions never share consumers.
        SessionMessageDispatcher sessionMessageDispatcher = new SessionMessageDispatcherImpl();

        if (imageListener != null) {
            sessionMessageDispatcher.addConsumer(SessionMessageType.IMAGE, new ImagesPublisher(imageListener));
        }

        if (sessionInfoListener != null) {
            // One AlertsPublisher instance serves both ERROR and WARNING, so both alert kinds
            // reach the same listener through a single object.
            AlertsPublisher alertsPublisher = new AlertsPublisher(sessionInfoListener);
            sessionMessageDispatcher.addConsumer(SessionMessageType.ERROR, alertsPublisher);
            sessionMessageDispatcher.addConsumer(SessionMessageType.WARNING, alertsPublisher);
            sessionMessageDispatcher.addConsumer(SessionMessageType.SESSION_STATE, new SessionStatePublisher(sessionInfoListener));
            sessionMessageDispatcher.addConsumer(SessionMessageType.LICENSE_INFO, new LicenseInfoPublisher(sessionInfoListener));
            sessionMessageDispatcher.addConsumer(SessionMessageType.ENABLED_VITAL_SIGNS, new EnabledVitalSignsPublisher(sessionInfoListener));
        }

        if (vitalSignsListener != null) {
            // The same publisher receives live VITAL_SIGN updates and FINAL_RESULTS.
            VitalSignsPublisher vitalSignsPublisher = new VitalSignsPublisher(vitalSignsListener);
            sessionMessageDispatcher.addConsumer(SessionMessageType.VITAL_SIGN, vitalSignsPublisher);
            sessionMessageDispatcher.addConsumer(SessionMessageType.FINAL_RESULTS, vitalSignsPublisher);
        }

        if (ppgDeviceInfoListener != null) {
            PPGDeviceInfoPublisher deviceInfoPublisher = new PPGDeviceInfoPublisher(ppgDeviceInfoListener);
            sessionMessageDispatcher.addConsumer(SessionMessageType.PPG_DEVICE_BATTERY, deviceInfoPublisher);
            sessionMessageDispatcher.addConsumer(SessionMessageType.PPG_DEVICE_INFO, deviceInfoPublisher);
        }

        // One SessionLogger is built if either logging flag is set. The vital-signs and RRI CSV
        // loggers exist only with isLogVitalSigns, the device-runtime logger only with
        // isLogDeviceRuntime, and the others are passed as null. For example, vital signs off and
        // runtime on gives null, null, then a DeviceRuntimeCSVLogger.
        if (options.isLogVitalSigns() || options.isLogDeviceRuntime()) {
            // The battery service is fetched even when only vital signs are logged, but only the
            // runtime logger receives it.
            BatteryManager batteryManager = context.getSystemService(BatteryManager.class);
            SessionLogger sessionLogger = new SessionLogger(
                    options.isLogVitalSigns() ? new VitalSignsCSVLogger(measurementMode) : null,
                    options.isLogVitalSigns() ? new RRICSVLogger() : null,
                    options.isLogDeviceRuntime() ? new DeviceRuntimeCSVLogger(measurementMode, batteryManager) : null,
                    options.getSessionName(),
                    1000
            );
            // The logger subscribes to six types: measurement start, session state, vital signs,
            // final results, warnings and errors.
            sessionMessageDispatcher.addConsumer(SessionMessageType.MEASUREMENT_START, sessionLogger);
            sessionMessageDispatcher.addConsumer(SessionMessageType.SESSION_STATE, sessionLogger);
            sessionMessageDispatcher.addConsumer(SessionMessageType.VITAL_SIGN, sessionLogger);
            sessionMessageDispatcher.addConsumer(SessionMessageType.FINAL_RESULTS, sessionLogger);
            sessionMessageDispatcher.addConsumer(SessionMessageType.WARNING, sessionLogger);
            sessionMessageDispatcher.addConsumer(SessionMessageType.ERROR, sessionLogger);
        }

        if (options.isLogging()) {
            // The exporter hears only MEASUREMENT_START and FINAL_RESULTS, and is handed the
            // isPublicLogs flag.
            LogsExporter logsExporter = new LogsExporter(context, options.isPublicLogs());
            sessionMessageDispatcher.addConsumer(SessionMessageType.MEASUREMENT_START, logsExporter);
            sessionMessageDispatcher.addConsumer(SessionMessageType.FINAL_RESULTS, logsExporter);
        }

        // Both the developer-mode flag and a non-null development listener are needed. Either
        // alone adds no development consumer for the SNR_DATA, PAI_DATA, AMBIENCE_DATA and
        // MEASUREMENT_START types.
        if (in_dev_mode) {
            if (developmentListener != null) {
                DevelopmentPublisher developmentPublisher = new DevelopmentPublisher(developmentListener);
                sessionMessageDispatcher.addConsumer(SessionMessageType.SNR_DATA, developmentPublisher);
                sessionMessageDispatcher.addConsumer(SessionMessageType.PAI_DATA, developmentPublisher);
                sessionMessageDispatcher.addConsumer(SessionMessageType.AMBIENCE_DATA, developmentPublisher);
                sessionMessageDispatcher.addConsumer(SessionMessageType.MEASUREMENT_START, developmentPublisher);

            }

        }

        return sessionMessageDispatcher;
    }
}
