/*
 * Listens to session messages and copies a measurement's log folder to public Downloads when the
 * measurement ends. Only MEASUREMENT_START and FINAL_RESULTS matter; other message types fall
 * through the switch untouched. The folder held between the two messages is the only state.
 */
package ai.velteren.sdk.logging;

import ai.velteren.sdk.internal.MeasurementFolder;
import ai.velteren.sdk.internal.MeasurementInfo;
import ai.velteren.sdk.session.dispatcher.SessionMessage;
import ai.velteren.sdk.session.dispatcher.SessionMessageConsumer;
import ai.velteren.sdk.utils.Utils;

import android.content.Context;

/**
 * With public logs on, copies the files of a finished measurement's folder to
 * Downloads/&lt;measurement folder name&gt;. It remembers the folder at the measurement start and
 * copies on the final results; a measurement without a folder is not copied.
 */
public class LogsExporter implements SessionMessageConsumer {

    private final Context context;
    private final boolean publicLogs;
    /**
     * Set at each measurement start; null outside a measurement or when the measurement has no
     * folder.
     */
    private MeasurementFolder measurementFolder;

    public LogsExporter(Context context, boolean publicLogs) {
        this.context = context;
        this.publicLogs = publicLogs;
    }

    /**
     * Runs on the dispatching thread, after the session logger has written the measurement's files
     * for the same final results.
     */
    @Override
    public synchronized void consume(SessionMessage message) {
        switch (message.getType()) {
            case MEASUREMENT_START:
                measurementFolder = ((MeasurementInfo) message.getData()).getMeasurementFolder();
                break;

            case FINAL_RESULTS:
                if (publicLogs && measurementFolder != null) {
                    Utils.copyFolderToDownloads(context.getContentResolver(), measurementFolder.getFullPath(), measurementFolder.getMeasurementFolderName());
                }
                // Cleared even when nothing was copied, so a second FINAL_RESULTS without a new
                // start copies nothing.
                measurementFolder = null;
                break;
        }
    }
}
