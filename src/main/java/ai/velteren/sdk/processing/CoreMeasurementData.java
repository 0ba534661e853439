/*
 * Immutable bundle of what SDKDriverImpl.start sends to the native core for one measurement: the
 * target folder, the source of the enabled vital signs bitmask, the start timestamp, and metadata
 * serialized to JSON.
 */
package ai.velteren.sdk.processing;

import ai.velteren.sdk.internal.MeasurementFolder;
import ai.velteren.sdk.session.EnabledVitalSigns;

public class CoreMeasurementData {

    /**
     * May be null; SDKDriverImpl.start then passes an empty folder name instead.
     */
    private final MeasurementFolder measurementFolder;
    private final long startTimestamp;
    private final EnabledVitalSigns measuredVitalSigns;
    /**
     * Must be non-null, because start calls toJson on it unconditionally.
     */
    private final CoreMeasurementMetadata measurementMetadata;

    public CoreMeasurementData(MeasurementFolder measurementFolder, long startTimestamp, EnabledVitalSigns measuredVitalSigns, CoreMeasurementMetadata measurementMetadata) {
        this.measurementFolder = measurementFolder;
        this.startTimestamp = startTimestamp;
        this.measuredVitalSigns = measuredVitalSigns;
        this.measurementMetadata = measurementMetadata;
    }

    public EnabledVitalSigns getMeasuredVitalSigns() {
        return measuredVitalSigns;
    }

    public MeasurementFolder getMeasurementFolder() {
        return measurementFolder;
    }

    public CoreMeasurementMetadata getMeasurementMetadata() {
        return measurementMetadata;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }
}
