/*
 * Implements VitalSignsLogger for RR intervals on top of a CSVBuffer; SessionLogger passes it only
 * final results, so each measurement yields one file of intervals.
 */
package ai.velteren.sdk.logging;

import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.api.vital_signs.vitals.RRI;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignRRI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Buffers one CSV row per RR interval of the results given to log() and writes the buffer to a
 * file only on stop(), as VitalSignsCSVLogger does. Results without RRI add no row.
 */
public class RRICSVLogger implements VitalSignsLogger {

    private final CSVBuffer csv = new CSVBuffer("Index,Timestamp,Interval");

    @Override
    public void log(VitalSignsResults results) {
        // Even results without RRI leave stop() the header to write.
        csv.open();
        // The result of type 32 is cast to VitalSignRRI; a result of another class under that type
        // would throw ClassCastException.
        VitalSignRRI rri = (VitalSignRRI) results.getResult(32);
        if (rri == null) {
            return;
        }
        // One row per interval: its timestamp (seconds) and its length (milliseconds).
        for (RRI interval : rri.getValue()) {
            // Rows number from 0 within one start-to-stop cycle, so two intervals give rows 0 and
            // 1.
            csv.row(interval.getTimestamp(), interval.getInterval());
        }
    }

    @Override
    public void start(String directory) {
        csv.start(directory);
    }

    @Override
    public void stop() {
        // Example name: "RRILog_Android_5.4.1(6)_<yyyy-MM-dd_HH-mm-ss>.csv".
        csv.write(String.format(Locale.US, "RRILog_Android_%s(%d)_%s.csv",
                "5.4.1",
                6,
                new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date())));
    }
}
