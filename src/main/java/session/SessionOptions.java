/*
 * Reads a session builder's options through typed getters over the wrapped OptionalMap. Each
 * getter reads its key afresh on every call, so nothing is cached and the map is the only state.
 * Nested settings maps come back wrapped in new OptionalMap instances.
 */
package session;

import ai.velteren.sdk.processing.CoreDriverOperationMode;
import ai.velteren.sdk.utils.OptionalMap;

import java.util.Map;

/**
 * Typed view of the options map a session builder was given. Every option is optional and falls
 * back to its default when absent or of another type.
 */
public class SessionOptions {
    /**
     * Only ever read; every getter consults it on each call.
     */
    private final OptionalMap options;

    public SessionOptions(OptionalMap options) {
        this.options = options;
    }

    /**
     * Whether measurement errors (domain MEASUREMENT) are dropped in development mode. Off by
     * default.
     */
    public boolean ignoreMeasurementErrors() {
        return options.getBoolean("ignoreMeasurementErrors", false);
    }

    /**
     * Whether a session may run while the device is in power-save mode. Off by default, so the
     * power-mode prerequisite is checked.
     */
    public boolean allowPowerSaveMode() {
        return options.getBoolean("allowPowerSaveMode", false);
    }

    /**
     * The nested "cameraSettings" map; an absent map reads as an empty one.
     */
    @SuppressWarnings("unchecked")
    public OptionalMap getCameraSettings() {
        // Every call builds a new OptionalMap around the stored nested map, so two calls return
        // different wrapper objects.
        return new OptionalMap((Map<String, Object>) options.get("cameraSettings", null));
    }

    /**
     * Null when absent, which the prerequisites read as their default percentage.
     */
    public Integer getMinimumBatteryLevel() {
        // A boxed Integer with a null default, so an absent key stays distinct from any real
        // percentage such as 0.
        return options.getInt("minimumBatteryLevel", null);
    }

    /**
     * The core's operation mode bitmask (default 1, measuring only) and whether its logs are
     * encrypted (default true).
     */
    public CoreDriverOperationMode getOperationMode() {
        // Both values are read on each call. For example, options holding only operationMode 3
        // give mode 3 with encrypted logs.
        return new CoreDriverOperationMode(options.getInt("operationMode", 1), options.getBoolean("encryptLogs", true));
    }

    /**
     * The nested "polarSettings" map ("accelerometer" and "gyroscope" maps); an absent map reads as
     * an empty one.
     */
    @SuppressWarnings("unchecked")
    public OptionalMap getPolarSettings() {
        return new OptionalMap((Map<String, Object>) options.get("polarSettings", null));
    }

    /**
     * Names the session folder under the app's files directory. Null when absent, which puts the
     * session folder directly in the files directory.
     */
    public String getRecordingSubject() {
        return options.getString("recordingSubject", null);
    }

    /**
     * Null when absent.
     */
    public String getSessionName() {
        return options.getString("sessionName", null);
    }

    /**
     * Whether the device-runtime CSV log is written. Off by default.
     */
    public boolean isLogDeviceRuntime() {
        return options.getBoolean("logDeviceRuntime", false);
    }

    /**
     * Whether the vital-signs and RRI CSV logs are written. Off by default.
     */
    public boolean isLogVitalSigns() {
        return options.getBoolean("logVitalSigns", false);
    }

    /**
     * Whether each measurement gets a measurement folder (development mode) and logs are exported.
     * Off by default.
     */
    public boolean isLogging() {
        return options.getBoolean("logging", false);
    }

    /**
     * Whether a finished measurement's log files are copied to the public Downloads folder. Off by
     * default.
     */
    public boolean isPublicLogs() {
        return options.getBoolean("publicLogs", false);
    }
}
