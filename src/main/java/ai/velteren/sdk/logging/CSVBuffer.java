/*
 * Accumulates CSV text in a StringBuilder and flushes it to a file once per start. Callers start()
 * it with a directory, add rows, then write() under a file name; DeviceRuntimeCSVLogger,
 * RRICSVLogger and SessionLogger's event log each wrap their own buffer.
 */
package ai.velteren.sdk.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A CSV log kept in memory: a header, then one row per row() call, each led by its index. The
 * buffer is written to a new file in the started directory only by write(), which clears it.
 */
class CSVBuffer {

    private final String header;
    /**
     * Null until start succeeds, and write() does nothing while it is null.
     */
    private String directory;
    private int rowIndex;
    private StringBuilder buffer;

    CSVBuffer(String header) {
        this.header = header;
    }

    /**
     * The time of a row, for loggers that have a time column.
     */
    static String time() {
        // A new formatter per call, as SimpleDateFormat is not thread-safe; "SSSSS" pads the
        // milliseconds to five digits, so 42 ms prints as "00042".
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSS", Locale.US).format(new Date());
    }

    void start(String directory) {
        if (directory == null) {
            return;
        }
        this.directory = directory;
        File dir = new File(this.directory);
        if (!dir.exists()) {
            // When the folder cannot be created, the directory is dropped and any earlier buffer
            // is kept, so a later write does nothing.
            if (!dir.mkdirs()) {
                this.directory = null;
                return;
            }
        }
        buffer = new StringBuilder(header);
        rowIndex = 0;
    }

    /**
     * Starts a buffer with the header alone if there is none, even without a started directory.
     */
    void open() {
        if (buffer == null) {
            buffer = new StringBuilder(header);
            rowIndex = 0;
        }
    }

    void row(Object... values) {
        open();
        // Rows number from 0 after start or open: row("a", 5) on a fresh buffer appends "\n0,a,5"
        // under the header.
        buffer.append("\n").append(rowIndex);
        for (Object value : values) {
            buffer.append(",").append(value);
        }
        ++rowIndex;
    }

    void write(String fileName) {
        if (buffer == null || directory == null) {
            return;
        }
        try {
            File file = new File(this.directory + File.separator + fileName);
            // createNewFile returns false when the file exists, so an existing file is never
            // overwritten, and the buffer is still dropped.
            if (file.createNewFile()) {
                try (FileWriter fileWriter = new FileWriter(file)) {
                    fileWriter.write(buffer.toString());
                }
            }
        } catch (IOException ignored) {
        } finally {
            // Clearing in finally means each buffer is written at most once, whatever the outcome.
            buffer = null;
        }
    }
}
