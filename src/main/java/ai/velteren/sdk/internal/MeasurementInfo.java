/*
 * Carries a measurement's folder in the MEASUREMENT_START message, which SessionLogger and
 * LogsExporter read to learn where logs go.
 */
package ai.velteren.sdk.internal;

/**
 * Sent when a measurement starts. The folder is null when the measurement has none.
 */
public class MeasurementInfo {

    private final MeasurementFolder measurementFolder;

    public MeasurementInfo(MeasurementFolder measurementFolder) {
        this.measurementFolder = measurementFolder;
    }

    public MeasurementFolder getMeasurementFolder() {
        return measurementFolder;
    }
}
