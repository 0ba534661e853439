package ai.velteren.sdk.processing;

/**
 * This class represents the operation mode(s) for the {@link SDKDriver}.
 */

public class CoreDriverOperationMode {

    /**
     * Bit layout: 0 measuring, 1 signal, 2 recording, 3 performance, 4 RGB test, 5 video test, 6
     * ROI, 7 vital signs signal, 8 report. For example, mode 13 (binary 1101) means measuring,
     * recording and performance.
     */
    private final int mode;
    private final boolean encryptLogs;


    /**
     * Constructs a new instance of {@code CoreDriverOperationMode} with the specified parameters.
     *
     * @param mode The operation mode(s) as an integer bitmask.
     * @param encryptLogs A boolean flag indicating whether logs should be encrypted.
     */
    public CoreDriverOperationMode(int mode, boolean encryptLogs) {
        this.mode = mode;
        this.encryptLogs = encryptLogs;
    }

    /**
    * Returns the operation mode(s) as an integer bitmask.
    *
    * @return The operation mode(s) as an integer bitmask.
    */
    public int getMode() {
        return mode;
    }

    /**
    * Returns a boolean flag indicating whether logs should be encrypted.
    *
    * @return {@code true} if logs should be encrypted, {@code false} otherwise.
    */
    public boolean isEncryptLogs() {
        return encryptLogs;
    }

    /**
     * True when any log or recording output is on (bits 1, 2, 3, 6, 7 or 8). Measuring (bit 0) and
     * the RGB and video test bits (4 and 5) do not count.
     */
    public boolean isLogging() {
        return isRecording() ||
                isLoggingPerformance() ||
                isLoggingReport() ||
                isLoggingRoi() ||
                isLoggingSignal() ||
                isLoggingVitalSignsSignal();
    }

    /**
    * Returns {@code true} if performance logging is enabled, {@code false} otherwise.
    *
    * @return {@code true} if performance logging is enabled, {@code false} otherwise.
    */
    public boolean isLoggingPerformance() {
        return (mode & (1 << 3)) > 0;
    }

    /**
    * Returns {@code true} if report logging is enabled, {@code false} otherwise.
    *
    * @return {@code true} if report logging is enabled, {@code false} otherwise.
    */
    public boolean isLoggingReport() {
        return (mode & (1 << 8)) > 0;
    }

    /**
    * Returns {@code true} if roi logging is enabled, {@code false} otherwise.
    *
    * @return {@code true} if roi logging is enabled, {@code false} otherwise.
    */
    public boolean isLoggingRoi() {
        return (mode & (1 << 6)) > 0;
    }

    /**
    * Returns {@code true} if signal logging is enabled, {@code false} otherwise.
    *
    * @return {@code true} if signal logging is enabled, {@code false} otherwise.
    */
    public boolean isLoggingSignal() {
        return (mode & (1 << 1)) > 0;
    }

    /**
    * Returns {@code true} if vital signs logging is enabled, {@code false} otherwise.
    *
    * @return {@code true} if vital signs logging is enabled, {@code false} otherwise.
    */
    public boolean isLoggingVitalSignsSignal() {
        return (mode & (1 << 7)) > 0;
    }

    /**
     * Returns {@code true} if measurement is enabled, {@code false} otherwise.
     *
     * @return {@code true} if measurement is enabled, {@code false} otherwise.
     */
    public boolean isMeasuring() {
        // All bits tested here are below bit 31, so "> 0" is the same as a nonzero test.
        return (mode & (1)) > 0;
    }

    /**
    * Returns {@code true} if recording is enabled, {@code false} otherwise.
    *
    * @return {@code true} if recording is enabled, {@code false} otherwise.
    */
    public boolean isRecording() {
        return (mode & (1 << 2)) > 0;
    }

    /**
    * Returns {@code true} if RGB test is enabled, {@code false} otherwise.
    *
    * @return {@code true} if RGB test is enabled, {@code false} otherwise.
    */
    public boolean isRgbTest() {
        return (mode & (1 << 4)) > 0;
    }

    /**
     * Returns true if video test (bit 5) is enabled.
     */
    public boolean isVideoTest() {
        return (mode & (1 << 5)) > 0;
    }
}
