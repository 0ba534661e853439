package ai.velteren.sdk.logging;

import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.api.vital_signs.vitals.RRI;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignRRI;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Buffers one CSV row per RR interval of the results given to log() and writes the buffer to a
 * file only on stop(), as VitalSignsCSVLogger does. Results without RRI add no row.
 */
public class RRICSVLogger implements VitalSignsLogger {

    private static final String HEADER = "Index,Timestamp,Interval";

    private String directory;
    private int rowIndex;
    private StringBuilder buffer;

    @Override
    public void log(VitalSignsResults results) {
        if (buffer == null) {
            buffer = new StringBuilder(HEADER);
            rowIndex = 0;
        }
        VitalSignRRI rri = (VitalSignRRI) results.getResult(32);
        if (rri == null) {
            return;
        }
        // One row per interval: its timestamp (seconds) and its length (milliseconds).
        for (RRI interval : rri.getValue()) {
            buffer.append("\n").append(rowIndex).append(",")
                    .append(interval.getTimestamp()).append(",")
                    .append(interval.getInterval());
            ++rowIndex;
        }
    }

    @Override
    public void start(String directory) {
        if (directory == null) {
            return;
        }
        this.directory = directory;
        File dir = new File(this.directory);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                this.directory = null;
                return;
            }
        }
        buffer = new StringBuilder(HEADER);
        rowIndex = 0;
    }

    @Override
    public void stop() {
        if (buffer == null || directory == null) {
            return;
        }
        try {
            // Example name: "RRILog_Android_5.4.1(6)_<yyyy-MM-dd_HH-mm-ss>.csv".
            String fileName = String.format(Locale.US, "RRILog_Android_%s(%d)_%s.csv",
                    "5.4.1",
                    6,
                    new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()));
            File file = new File(this.directory + File.separator + fileName);
            if (file.createNewFile()) {
                FileWriter fileWriter = new FileWriter(file);
                fileWriter.write(buffer.toString());
                fileWriter.close();
            }
        } catch (IOException ignored) {
        } finally {
            buffer = null;
        }
    }
}
