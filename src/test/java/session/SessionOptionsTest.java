package session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.velteren.sdk.processing.CoreDriverOperationMode;
import ai.velteren.sdk.utils.OptionalMap;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class SessionOptionsTest {

    @Test
    public void readsEachOptionByItsKeyOrItsDefault() {
        SessionOptions defaults = new SessionOptions(new OptionalMap(null));

        assertNull(defaults.getRecordingSubject());
        assertNull(defaults.getSessionName());
        assertNull(defaults.getMinimumBatteryLevel());
        assertFalse(defaults.allowPowerSaveMode());
        assertFalse(defaults.ignoreMeasurementErrors());
        assertFalse(defaults.isLogging());
        assertFalse(defaults.isLogVitalSigns());
        assertFalse(defaults.isLogDeviceRuntime());
        assertFalse(defaults.isPublicLogs());
        assertEquals(1, defaults.getOperationMode().getMode());
        assertTrue(defaults.getOperationMode().isEncryptLogs());
        assertFalse(defaults.getCameraSettings().getBoolean("controlAeLock", false));
        assertNull(defaults.getPolarSettings().get("accelerometer", null));

        Map<String, Object> camera = new HashMap<>();
        camera.put("controlAeLock", true);
        Map<String, Object> accelerometer = new HashMap<>();
        accelerometer.put("active", true);
        Map<String, Object> polar = new HashMap<>();
        polar.put("accelerometer", accelerometer);

        Map<String, Object> map = new HashMap<>();
        map.put("recordingSubject", "subject1");
        map.put("sessionName", "morning");
        map.put("minimumBatteryLevel", 35);
        map.put("allowPowerSaveMode", true);
        map.put("ignoreMeasurementErrors", true);
        map.put("logging", true);
        map.put("logVitalSigns", true);
        map.put("logDeviceRuntime", true);
        map.put("publicLogs", true);
        map.put("operationMode", 13);
        map.put("encryptLogs", false);
        map.put("cameraSettings", camera);
        map.put("polarSettings", polar);

        SessionOptions options = new SessionOptions(new OptionalMap(map));

        assertEquals("subject1", options.getRecordingSubject());
        assertEquals("morning", options.getSessionName());
        assertEquals(Integer.valueOf(35), options.getMinimumBatteryLevel());
        assertTrue(options.allowPowerSaveMode());
        assertTrue(options.ignoreMeasurementErrors());
        assertTrue(options.isLogging());
        assertTrue(options.isLogVitalSigns());
        assertTrue(options.isLogDeviceRuntime());
        assertTrue(options.isPublicLogs());
        CoreDriverOperationMode mode = options.getOperationMode();
        assertEquals(13, mode.getMode());
        assertFalse(mode.isEncryptLogs());
        assertTrue(options.getCameraSettings().getBoolean("controlAeLock", false));
        assertEquals(accelerometer, options.getPolarSettings().get("accelerometer", null));

        // A value of another type falls back to the default.
        map.put("minimumBatteryLevel", 35L);
        assertNull(new SessionOptions(new OptionalMap(map)).getMinimumBatteryLevel());
    }
}
