/*
 * Drives a SessionLogger through the messages of one short session, then checks the four CSV logs
 * it leaves in the measurement folder. The MEASUREMENT_START message gives the logger its folder.
 * The files are read only after the TERMINATED state, the last message sent.
 */
package ai.velteren.sdk.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.alerts.WarningData;
import ai.velteren.sdk.api.session.SessionState;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignPulseRate;
import ai.velteren.sdk.internal.MeasurementFolder;
import ai.velteren.sdk.internal.MeasurementInfo;
import ai.velteren.sdk.session.MeasurementMode;
import ai.velteren.sdk.session.dispatcher.SessionMessage;
import ai.velteren.sdk.session.dispatcher.SessionMessageType;

import android.os.BatteryManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SessionLoggerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void measurementLogsAreWrittenIntoTheMeasurementFolderWhenTheSessionEnds() throws Exception {
        // The root, the subject and the measurement name together give the folder the logs are
        // expected in.
        MeasurementFolder measurementFolder = new MeasurementFolder(new SessionFolder(folder.getRoot().getPath(), "subject1"), "2024-05-01_10-00-00");
        BatteryManager batteryManager = RuntimeEnvironment.getApplication().getSystemService(BatteryManager.class);
        SessionLogger logger = new SessionLogger(new VitalSignsCSVLogger(MeasurementMode.FACE), new RRICSVLogger(),
                new DeviceRuntimeCSVLogger(MeasurementMode.FACE, batteryManager), "morning", 1000);

        // Sent before the measurement starts, so it is left out of the session log.
        logger.consume(new SessionMessage(SessionMessageType.SESSION_STATE, SessionState.PROCESSING));
        logger.consume(new SessionMessage(SessionMessageType.MEASUREMENT_START, new MeasurementInfo(measurementFolder)));
        // This reaches the vital-signs log; the session log's three rows hold only the warning,
        // the error and the final state.
        logger.consume(new SessionMessage(SessionMessageType.VITAL_SIGN, new VitalSignPulseRate(72)));
        logger.consume(new SessionMessage(SessionMessageType.WARNING, new WarningData("CAMERA", 1501)));
        logger.consume(new SessionMessage(SessionMessageType.ERROR, new ErrorData("MEASUREMENT", 3500)));
        logger.consume(new SessionMessage(SessionMessageType.SESSION_STATE, SessionState.TERMINATED));

        Map<String, List<String>> logs = new HashMap<>();
        for (File file : new File(measurementFolder.getFullPath()).listFiles()) {
            // Each log is keyed by the part of its file name before the first underscore, such as
            // VitalSignsLog.
            logs.put(file.getName().substring(0, file.getName().indexOf('_')), Files.readAllLines(file.toPath()));
        }
        // Exactly four files: the vital-signs, RRI, device-runtime and session logs.
        assertEquals(4, logs.size());

        List<String> vitalSigns = logs.get("VitalSignsLog");
        assertEquals(2, vitalSigns.size());
        // Pulse rate 72 fills the third column, and every later column is NaN.
        assertTrue(vitalSigns.get(1), vitalSigns.get(1).matches("0,[^,]+,72(,NaN)+"));

        // No RRI arrived, so the RRI log holds only its header.
        assertEquals(Arrays.asList("Index,Timestamp,Interval"), logs.get("RRILog"));
        assertEquals("Index,Time,BatteryLevel,BatteryCurrentNow,Charging", logs.get("DeviceRuntimeLog").get(0));

        List<String> events = logs.get("SessionLog");
        assertEquals("Index,Time,Event,Value", events.get(0));
        // Events before the measurement start have no folder yet and are not kept.
        assertEquals(4, events.size());
        // Warnings and errors are written as domain:code, for example CAMERA:1501.
        assertTrue(events.get(1).endsWith(",Warning,CAMERA:1501"));
        assertTrue(events.get(2).endsWith(",Error,MEASUREMENT:3500"));
        assertTrue(events.get(3).endsWith(",SessionState,TERMINATED"));
    }
}
