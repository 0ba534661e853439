/*
 * Checks that RRICSVLogger writes RR intervals as one row each. The file goes into a measurement
 * folder that does not exist before start, and it is present after stop.
 */
package ai.velteren.sdk.logging;

import static org.junit.Assert.assertEquals;

import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.api.vital_signs.vitals.RRI;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignPulseRate;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignRRI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

public class RRICSVLoggerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesOneRowPerIntervalOnStop() throws Exception {
        File dir = new File(folder.getRoot(), "measurement");
        RRICSVLogger logger = new RRICSVLogger();

        logger.start(dir.getPath());
        // A result holding only a pulse rate adds no rows, so the indices begin at the first
        // interval.
        logger.log(new VitalSignsResults(Collections.singletonList(new VitalSignPulseRate(70))));
        logger.log(new VitalSignsResults(Collections.singletonList(
                new VitalSignRRI(Arrays.asList(new RRI(1.25, 850), new RRI(2.1, 860)), null))));
        logger.stop();

        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertEquals(true, files[0].getName().matches("RRILog_Android_5\\.4\\.1\\(6\\)_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.csv"));
        // Each row is the running index followed by the RRI's two constructor values, so RRI(1.25,
        // 850) becomes 0,1.25,850.
        assertEquals(Arrays.asList("Index,Timestamp,Interval", "0,1.25,850", "1,2.1,860"), Files.readAllLines(files[0].toPath()));
    }
}
