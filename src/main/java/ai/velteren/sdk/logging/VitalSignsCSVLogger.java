/*
 * Collects vital-sign results as CSV rows in an in-memory buffer and writes them to one file when
 * stopped. start creates the target directory, then resets the header and row counter. log appends
 * one row per result by walking a fixed, ordered map from type codes to formatters, and writes
 * "NaN" where a value is missing. stop writes the buffer to a new timestamped file in that
 * directory and then drops the buffer. log also works without start, because it creates the header
 * itself, but stop writes only once a successful start has set the directory.
 */
package ai.velteren.sdk.logging;

import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignBloodPressure;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignHemoglobin;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignHemoglobinA1C;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignLFHF;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignMeanRRI;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignOxygenSaturation;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignPNSIndex;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignPNSZone;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignPRQ;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignPulseRate;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignRMSSD;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignRespirationRate;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignSD1;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignSD2;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignSDNN;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignSNSIndex;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignSNSZone;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignStressIndex;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignStressLevel;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignWellnessIndex;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignWellnessLevel;
import ai.velteren.sdk.session.MeasurementMode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class VitalSignsCSVLogger implements VitalSignsLogger {

    /**
     * Null until start succeeds, and set back to null when mkdirs fails. stop writes nothing while
     * it is null. stop does not clear it, so a later log and stop write a second file to the same
     * place.
     */
    private String directory;
    /**
     * Zero-based value for the Index column. It restarts at 0 each time a new header buffer is
     * created.
     */
    private int rowIndex;
    /**
     * Header line plus all rows logged so far. It is null before the first log or start and after
     * every stop.
     */
    private StringBuilder buffer;
    /**
     * Used only to choose between "RPPG" (FACE) and "PPG" in the output file name.
     */
    private final MeasurementMode measurementMode;

    public VitalSignsCSVLogger(MeasurementMode measurementMode) {
        this.measurementMode = measurementMode;
    }

    /**
     * Turns one result object, which may be null, into the text of its CSV cell or cells.
     */
    private interface ValueFormatter {
        String format(Object value);
    }

    /**
     * Each formatXxx casts to its concrete vital-sign type, so a value of another type throws
     * ClassCastException. Null becomes "NaN", which keeps the column count of a row fixed.
     */
    private static String formatPNSIndex(Object value) {
        return value != null ? String.valueOf(((VitalSignPNSIndex) value).getValue()) : "NaN";
    }

    private static String formatPNSZone(Object value) {
        // Zone and level formatters write the enum ordinal rather than its name, so the first
        // constant is written as 0.
        return value != null ? String.valueOf(((VitalSignPNSZone) value).getValue().ordinal()) : "NaN";
    }

    private static String formatSNSIndex(Object value) {
        return value != null ? String.valueOf(((VitalSignSNSIndex) value).getValue()) : "NaN";
    }

    private static String formatSNSZone(Object value) {
        return value != null ? String.valueOf(((VitalSignSNSZone) value).getValue().ordinal()) : "NaN";
    }

    private static String formatWellnessIndex(Object value) {
        return value != null ? String.valueOf(((VitalSignWellnessIndex) value).getValue()) : "NaN";
    }

    private static String formatWellnessLevel(Object value) {
        return value != null ? String.valueOf(((VitalSignWellnessLevel) value).getValue().ordinal()) : "NaN";
    }

    private static String formatLFHF(Object value) {
        return value != null ? String.valueOf(((VitalSignLFHF) value).getValue()) : "NaN";
    }

    private static String formatHemoglobin(Object value) {
        return value != null ? String.valueOf(((VitalSignHemoglobin) value).getValue()) : "NaN";
    }

    private static String formatOxygenSaturation(Object value) {
        return value != null ? String.valueOf(((VitalSignOxygenSaturation) value).getValue()) : "NaN";
    }

    private static String formatHemoglobinA1C(Object value) {
        return value != null ? String.valueOf(((VitalSignHemoglobinA1C) value).getValue()) : "NaN";
    }

    private static String formatSDNN(Object value) {
        return value != null ? String.valueOf(((VitalSignSDNN) value).getValue()) : "NaN";
    }

    private static String formatStressLevel(Object value) {
        return value != null ? String.valueOf(((VitalSignStressLevel) value).getValue().ordinal()) : "NaN";
    }

    private static String formatStressIndex(Object value) {
        return value != null ? String.valueOf(((VitalSignStressIndex) value).getValue()) : "NaN";
    }

    /**
     * Produces two cells joined by a comma, for the BloodPressureSYS and BloodPressureDIA header
     * columns. The null case likewise yields two cells, "NaN,NaN", so the row keeps its width.
     */
    private static String formatBloodPressure(Object value) {
        if (value != null) {
            VitalSignBloodPressure bpValue = (VitalSignBloodPressure) value;
            return bpValue.getValue().getSystolic() + "," + bpValue.getValue().getDiastolic();
        }
        return "NaN,NaN";
    }

    private static String formatMeanRRI(Object value) {
        return value != null ? String.valueOf(((VitalSignMeanRRI) value).getValue()) : "NaN";
    }

    private static String formatRMSSD(Object value) {
        return value != null ? String.valueOf(((VitalSignRMSSD) value).getValue()) : "NaN";
    }

    private static String formatSD1(Object value) {
        return value != null ? String.valueOf(((VitalSignSD1) value).getValue()) : "NaN";
    }

    private static String formatPulseRate(Object value) {
        return value != null ? String.valueOf(((VitalSignPulseRate) value).getValue()) : "NaN";
    }

    private static String formatRespirationRate(Object value) {
        return value != null ? String.valueOf(((VitalSignRespirationRate) value).getValue()) : "NaN";
    }

    private static String formatSD2(Object value) {
        return value != null ? String.valueOf(((VitalSignSD2) value).getValue()) : "NaN";
    }

    private static String formatPRQ(Object value) {
        return value != null ? String.valueOf(((VitalSignPRQ) value).getValue()) : "NaN";
    }

    // Map of vital sign types to their formatters
    private static final Map<Integer, ValueFormatter> formatters = createFormatters();

    /**
     * LinkedHashMap keeps insertion order, and that order is the column order of every row, so it
     * must match the header text exactly. The keys are the type codes handed to results.getResult.
     */
    private static Map<Integer, ValueFormatter> createFormatters() {
        Map<Integer, ValueFormatter> map = new LinkedHashMap<>();
        map.put(1, VitalSignsCSVLogger::formatPulseRate);
        map.put(2, VitalSignsCSVLogger::formatRespirationRate);
        map.put(4, VitalSignsCSVLogger::formatOxygenSaturation);
        map.put(8, VitalSignsCSVLogger::formatSDNN);
        map.put(16, VitalSignsCSVLogger::formatStressLevel);
        // Put before key 64 so that StressIndex lands before the two blood-pressure columns, as in
        // the header. Reordering entries would shift values under the wrong headings.
        map.put(128, VitalSignsCSVLogger::formatStressIndex);
        map.put(64, VitalSignsCSVLogger::formatBloodPressure);
        map.put(256, VitalSignsCSVLogger::formatMeanRRI);
        map.put(512, VitalSignsCSVLogger::formatRMSSD);
        map.put(1024, VitalSignsCSVLogger::formatSD1);
        map.put(2048, VitalSignsCSVLogger::formatSD2);
        map.put(4096, VitalSignsCSVLogger::formatPRQ);
        map.put(8192, VitalSignsCSVLogger::formatPNSIndex);
        map.put(16384, VitalSignsCSVLogger::formatPNSZone);
        map.put(32768, VitalSignsCSVLogger::formatSNSIndex);
        map.put(65536, VitalSignsCSVLogger::formatSNSZone);
        map.put(131072, VitalSignsCSVLogger::formatWellnessIndex);
        map.put(262144, VitalSignsCSVLogger::formatWellnessLevel);
        map.put(524288, VitalSignsCSVLogger::formatLFHF);
        map.put(1048576, VitalSignsCSVLogger::formatHemoglobin);
        map.put(2097152, VitalSignsCSVLogger::formatHemoglobinA1C);
        return map;
    }

    @Override
    public void log(VitalSignsResults results) {
        // Covers log being called before start or after stop. It starts a fresh header and
        // restarts the index at 0.
        if (buffer == null) {
            buffer = new StringBuilder("Index,Time,PulseRate,RespirationRate,OxygenSaturation,SDNN,StressLevel,StressIndex,BloodPressureSYS,BloodPressureDIA,MeanRRI,RMSSD,SD1,SD2,PRQ,PNSIndex,PNSZone,SNSIndex,SNSZone,WellnessIndex,WellnessLevel,LFHF,Hemoglobin,HemoglobinA1C");
            rowIndex = 0;
        }
        // A new formatter is built on each call. "SSSSS" zero-pads milliseconds to five digits, so
        // 42 ms is written as "00042".
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSS", Locale.US).format(new Date());
        // Each row begins with a newline, so the header has no trailing newline and the file ends
        // without one. Example: the first row after the header starts "\n0,<time>,".
        buffer.append("\n").append(rowIndex).append(",").append(date).append(",");

        // Use the formatters map to handle all vital sign formatting
        for (Map.Entry<Integer, ValueFormatter> entry : formatters.entrySet()) {
            int vitalSignType = entry.getKey();
            // When results holds nothing for this code and returns null, the formatter writes
            // "NaN" for it.
            Object vitalSignValue = results.getResult(vitalSignType);
            buffer.append(entry.getValue().format(vitalSignValue));
            buffer.append(",");
        }

        // Remove the last comma before creating a new row
        buffer.deleteCharAt(buffer.length() - 1);
        // Example: after three log calls the buffer holds rows 0, 1 and 2, and the next row gets
        // index 3.
        ++rowIndex;
    }

    @Override
    public void start(String directory) {
        // A null directory changes nothing: rows already buffered are kept, and any directory from
        // an earlier start stays in place.
        if (directory == null) {
            return;
        }
        this.directory = directory;
        File dir = new File(this.directory);
        // An existing path is accepted as it is; only a missing one is created, along with its
        // parents.
        if (!dir.exists()) {
            boolean res = dir.mkdirs();
            if (!res) {
                // On failure the buffer and rowIndex are left untouched, so earlier rows survive
                // but stop will write nothing.
                this.directory = null;
                return;
            }
        }
        // A successful start discards any rows logged before it.
        buffer = new StringBuilder("Index,Time,PulseRate,RespirationRate,OxygenSaturation,SDNN,StressLevel,StressIndex,BloodPressureSYS,BloodPressureDIA,MeanRRI,RMSSD,SD1,SD2,PRQ,PNSIndex,PNSZone,SNSIndex,SNSZone,WellnessIndex,WellnessLevel,LFHF,Hemoglobin,HemoglobinA1C");
        rowIndex = 0;
    }

    @Override
    public void stop() {
        // Both the buffer and a directory are needed. Otherwise the buffer is left as it is and no
        // file is made.
        if (buffer == null || directory == null) {
            return;
        }
        try {
            // Builds a name of the form
            // "VitalSignsLog_Android_5.4.1(6)_PPG_<yyyy-MM-dd_HH-mm-ss>.csv". Any mode other than
            // FACE gives "PPG".
            String fileName = String.format(Locale.US, "VitalSignsLog_Android_%s(%d)_%s_%s.csv",
                    "5.4.1",
                    6,
                    measurementMode == MeasurementMode.FACE ? "RPPG" : "PPG",
                    new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()));
            File file = new File(this.directory + File.separator + fileName);
            // createNewFile returns false when a file of that name already exists, for example
            // after two stops within the same second. In that case nothing is written.
            boolean res = file.createNewFile();
            if (res) {
                // try-with-resources closes the writer even when write throws. FileWriter uses the
                // platform default charset.
                try (FileWriter fileWriter = new FileWriter(file)) {
                    fileWriter.write(buffer.toString());
                }
            }
        } catch (IOException ignored) {
        } finally {
            // Runs on success, skip or IOException alike, so the buffered rows are gone after
            // every stop and the next log starts a new header.
            buffer = null;
        }
    }
}
