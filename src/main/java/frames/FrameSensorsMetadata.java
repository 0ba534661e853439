/*
 * Captures one camera frame's sensor readings once, at construction, and writes them out either as
 * a CSV row that matches csvTitles or as an ordered map. The constructor places each reading in
 * the values array at the same index as its title in TITLES. Both outputs walk the two arrays by
 * index alone, so any added, removed or reordered reading must change TITLES and the constructor's
 * array together.
 */
package frames;

import ai.velteren.sdk.internal.OrientationAxisInfo;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.RggbChannelVector;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sensor readings that go with one camera frame: the capture result's exposure, gain, focus, 3A
 * and flash states and colour gains, the camera's maximum analog sensitivity, the ambient light
 * (lux) and the accelerometer axes (m/s²). A reading that is not available is null, written as
 * "NaN" in the CSV row.
 */
public class FrameSensorsMetadata {

    /**
     * Version of the layout below; it changes whenever a column is added, removed or moved.
     */
    public static final int version = 1;

    /**
     * Column titles. toMap derives its keys from these, so renaming a title also renames its map
     * key.
     */
    private static final String[] TITLES = {
            "Timestamp",
            "ExposureTime",
            "FrameDuration",
            "Sensitivity",
            "MaxAnalogSensitivity",
            "FocusDistance",
            "AeState",
            "AwbState",
            "FlashState",
            "ColorGainRed",
            "ColorGainGreenEven",
            "ColorGainGreenOdd",
            "ColorGainBlue",
            "Light",
            "AxisX",
            "AxisY",
            "AxisZ"
    };

    /**
     * The header of the rows toCSV() writes, one title per column.
     */
    public static final String csvTitles = String.join(",", TITLES);

    /**
     * Index-aligned with TITLES.
     */
    private final Object[] values;

    public FrameSensorsMetadata(CameraCharacteristics characteristics, CaptureResult result, Float light, OrientationAxisInfo axisInfo) {
        // Read once, so all four colour-gain columns come from the same vector; a null vector
        // leaves all four null.
        RggbChannelVector gains = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
        // The element order must match TITLES exactly. Index 4 is the only reading taken from the
        // camera characteristics instead of the capture result, and the light and axis readings
        // come from the arguments.
        values = new Object[]{
                result.get(CaptureResult.SENSOR_TIMESTAMP),
                result.get(CaptureResult.SENSOR_EXPOSURE_TIME),
                result.get(CaptureResult.SENSOR_FRAME_DURATION),
                result.get(CaptureResult.SENSOR_SENSITIVITY),
                characteristics.get(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY),
                result.get(CaptureResult.LENS_FOCUS_DISTANCE),
                result.get(CaptureResult.CONTROL_AE_STATE),
                result.get(CaptureResult.CONTROL_AWB_STATE),
                result.get(CaptureResult.FLASH_STATE),
                gains != null ? gains.getRed() : null,
                gains != null ? gains.getGreenEven() : null,
                gains != null ? gains.getGreenOdd() : null,
                gains != null ? gains.getBlue() : null,
                light,
                axisInfo != null ? axisInfo.getX() : null,
                axisInfo != null ? axisInfo.getY() : null,
                axisInfo != null ? axisInfo.getZ() : null
        };
    }

    /**
     * One row in the column order of csvTitles, without a line end.
     */
    public String toCSV() {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Commas go only between values, so the 17 values give 16 commas and no trailing one.
            if (i > 0) {
                row.append(",");
            }
            // A missing reading becomes the text NaN, so every row keeps all 17 columns; for
            // example, a null axisInfo ends the row with ,NaN,NaN,NaN.
            row.append(values[i] != null ? String.valueOf(values[i]) : "NaN");
        }
        return row.toString();
    }

    /**
     * The readings keyed by their titles with a lower-case first letter ("exposureTime"), in column
     * order. Unavailable readings are present with a null value.
     */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, which is column order.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < TITLES.length; i++) {
            // Only the first character is lower-cased: ColorGainGreenEven becomes
            // colorGainGreenEven, and AeState becomes aeState.
            map.put(Character.toLowerCase(TITLES[i].charAt(0)) + TITLES[i].substring(1), values[i]);
        }
        return map;
    }
}
