/*
 * Builds sessions that read from a Polar PPG device. Under SessionUtils.lock it checks, in order,
 * the native library, that every registered session is terminated, Bluetooth state and
 * permissions, and the license. It then creates the device producer and a core driver sized from
 * that producer's sensor configs, followed by a processor, a dispatcher and prerequisites.
 * Developer mode yields DevelopmentPPGDeviceSession with open-ended limits; otherwise
 * PPGDeviceSession gets limits of 20 and 180. The session is registered before it is returned.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.session.Session;
import ai.velteren.sdk.api.session.demographics.SubjectDemographic;
import ai.velteren.sdk.license.LicenseAuthenticationDataFactory;
import ai.velteren.sdk.logging.SessionFolder;
import ai.velteren.sdk.ppg_data.AccelerometerConfig;
import ai.velteren.sdk.ppg_data.GyroscopeConfig;
import ai.velteren.sdk.ppg_data.PPGDataProducer;
import ai.velteren.sdk.ppg_data.PPGDataProducerFactory;
import ai.velteren.sdk.ppg_data.ppg_device.PPGDeviceFactory;
import ai.velteren.sdk.ppg_data.ppg_device.PPGSensorConfig;
import ai.velteren.sdk.processing.CoreDriverFactory;
import ai.velteren.sdk.processing.CoreProcessorFactory;
import ai.velteren.sdk.processing.SDKDriver;
import ai.velteren.sdk.processing.SDKProcessor;
import ai.velteren.sdk.session.dispatcher.SessionMessageDispatcher;
import ai.velteren.sdk.session.prerequisites.SessionPrerequisite;
import ai.velteren.sdk.session.prerequisites.SessionPrerequisitesFactory;
import ai.velteren.sdk.utils.BluetoothUtils;
import ai.velteren.sdk.utils.OptionalMap;

import java.util.ArrayList;
import java.util.List;

import session.SessionOptions;

abstract class PolarSessionFactory {

    static Session create(PolarSessionBuilder polarSessionBuilder) {
        synchronized (SessionUtils.lock) {
            // Demographics are validated first, still under the lock, before any Bluetooth or
            // license check.
            SessionUtils.validateDemographic(polarSessionBuilder.getSubjectDemographic());
            return createSession(polarSessionBuilder, polarSessionBuilder.getPolarDeviceID(), polarSessionBuilder.getSubjectDemographic());
        }
    }

    private static Session createSession(PolarSessionBuilder sessionBuilder, String polarDeviceID, SubjectDemographic subjectDemographic) {

        if (!SessionUtils.nativeLibraryLoaded) {
            throw new HealthMonitorException("INITIALIZATION", 7006);
        }

        // This factory shares SessionUtils.lock with the camera factory, so creations of either
        // kind never overlap, and a camera session that is not yet terminated also makes this call
        // throw INITIALIZATION 7009.
        if (!SessionRegistry.allTerminated())
            throw new HealthMonitorException("INITIALIZATION", 7009);

        // Bluetooth is checked before the device is opened; missing permissions throw DEVICE error
        // 20.
        BluetoothUtils.verifyBluetoothEnabled(sessionBuilder.getContext());

        if (!BluetoothUtils.hasBluetoothPermissions(sessionBuilder.getContext()))
            throw new HealthMonitorException("DEVICE", 20);

        SessionUtils.validateLicense(sessionBuilder.getLicenseDetails());

        // The options are wrapped in an OptionalMap, from which SessionOptions reads the Polar
        // settings, logging flags and battery limits.
        SessionOptions options = new SessionOptions(new OptionalMap(sessionBuilder.getOptions()));

        SessionFolder sessionFolder = SessionUtils.createSessionFolder(sessionBuilder.getContext(), options.getRecordingSubject());

        // The producer is built before the driver because the driver takes its PPG, accelerometer
        // and gyroscope configs.
        PPGDataProducer ppgDataProducer = createProducer(sessionBuilder, polarDeviceID, options.getPolarSettings());
        SDKDriver sdkDriver = createDriver(
                sessionBuilder,
                ppgDataProducer.getPPGSensorConfig(),
                ppgDataProducer.getAccelerometerConfig(),
                ppgDataProducer.getGyroscopeConfig(),
                sessionFolder,
                options,
                subjectDemographic
        );
        SDKProcessor sdkProcessor = CoreProcessorFactory.create(sdkDriver, sessionBuilder.getMeasurementMode());
        // The image listener is null here and the PPG device info listener is wired instead.
        SessionMessageDispatcher messageDispatcher = SessionDispatcherFactory.createDispatcher(
                sessionBuilder.getContext(),
                sessionBuilder.getMeasurementMode(),
                sessionBuilder.getSessionInfoListener(),
                sessionBuilder.getVitalSignsListener(),
                null,
                sessionBuilder.getPPGDeviceInfoListener(),
                (DevelopmentListener) sessionBuilder.getOptions().get("developmentListener"),
                options,
                SessionUtils.is_dev_mode()
        );
        SessionPrerequisite prerequisite = SessionPrerequisitesFactory.create(
                sessionBuilder.getContext(),
                options.getMinimumBatteryLevel(),
                options.allowPowerSaveMode()
        );
        VitalSignsPPGDeviceSessionConfiguration configuration;
        Session session;
        // Developer mode uses limits of 0 and Long.MAX_VALUE, takes error ignoring from the
        // options, and uses the logging option as the measurement-folder flag. Production uses 20
        // and 180, does not ignore errors, and has no session folder and no folder creation.
        if (SessionUtils.is_dev_mode()) {
            configuration = new VitalSignsPPGDeviceSessionConfiguration(
                    SessionUtils.enabledVitalSignsFor(sessionBuilder.getMeasurementMode()),
                    options.ignoreMeasurementErrors(),
                    0,
                    Long.MAX_VALUE,
                    sessionFolder,
                    options.isLogging()
            );
            session = new DevelopmentPPGDeviceSession(ppgDataProducer, sdkProcessor, messageDispatcher, prerequisite, configuration);

        } else {
            configuration = new VitalSignsPPGDeviceSessionConfiguration(SessionUtils.enabledVitalSignsFor(sessionBuilder.getMeasurementMode()), false, 20, 180, null, false);
            session = new PPGDeviceSession(ppgDataProducer, sdkProcessor, messageDispatcher, prerequisite, configuration);
        }

        // The session is registered only once construction has succeeded, so a failed check leaves
        // the registry as it was.
        SessionRegistry.register(session);
        return session;
    }

    /**
     * Returns null when the builder has no device type; otherwise the device made by the factory
     * is wrapped in a data producer.
     */
    private static PPGDataProducer createProducer(PolarSessionBuilder builder, String polarDeviceID, OptionalMap polarSettings) {
        if (builder.getPPGDeviceType() == null) {
            return null;
        }
        return PPGDataProducerFactory.create(PPGDeviceFactory.create(
                builder.getContext(),
                builder.getPPGDeviceType(),
                polarDeviceID,
                polarSettings
        ));
    }

    /**
     * There is always one PPG sensor entry. The accelerometer and gyroscope lists hold one entry
     * each only when the producer reported that config, and stay empty otherwise. The camera list
     * is empty and strict guidance is fixed to true.
     */
    private static SDKDriver createDriver(
            PolarSessionBuilder builder,
            PPGSensorConfig ppgSensorConfig,
            AccelerometerConfig accelerometerConfig,
            GyroscopeConfig gyroscopeConfig,
            SessionFolder sessionFolder,
            SessionOptions options,
            SubjectDemographic subjectDemographic
    ) {
        List<PPGSensorConfig> ppgSensorConfigs = new ArrayList<>(); ppgSensorConfigs.add(ppgSensorConfig);
        List<AccelerometerConfig> accelerometerConfigs = new ArrayList<>();
        List<GyroscopeConfig> gyroscopeConfigs = new ArrayList<>();
        if(accelerometerConfig!=null){
            accelerometerConfigs.add(accelerometerConfig);
        }
        if(gyroscopeConfig!=null){
            gyroscopeConfigs.add(gyroscopeConfig);
        }
        return CoreDriverFactory.create(
                builder.getContext(),
                LicenseAuthenticationDataFactory.create(builder.getContext(), builder.getLicenseDetails()),
                new ArrayList<>(),
                ppgSensorConfigs,
                accelerometerConfigs,
                gyroscopeConfigs,
                sessionFolder,
                options.getOperationMode(),
                subjectDemographic,
                SessionUtils.creationTime,
                true
        );
    }
}
