/*
 * Checks that FrameSensorsMetadata turns camera characteristics, a capture result, a light reading
 * and orientation axes into a CSV row that lines up column for column with csvTitles, and into a
 * map with one entry per title. Values are looked up by title rather than by position, so
 * reordering columns does not break the test. Readings that are absent become "NaN" in the CSV and
 * null in the map.
 */
package frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import ai.velteren.sdk.internal.OrientationAxisInfo;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.RggbChannelVector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FrameSensorsMetadataTest {

    @Test
    public void rowHoldsOneValueUnderEachTitle() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The maximum analog sensitivity comes from the characteristics, while every other sensor
        // value comes from the capture result.
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY, 800);
        CaptureResult result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_TIMESTAMP, 33333333L)
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, 10000000L)
                .set(CaptureResult.SENSOR_SENSITIVITY, 400)
                .set(CaptureResult.COLOR_CORRECTION_GAINS, new RggbChannelVector(2.0f, 1.0f, 1.0f, 1.5f))
                .build();

        FrameSensorsMetadata metadata = new FrameSensorsMetadata(characteristics, result, 120.5f, new OrientationAxisInfo(0.5f, 9.5f, -1.0f));

        List<String> titles = Arrays.asList(FrameSensorsMetadata.csvTitles.split(","));
        // A limit of -1 keeps trailing empty fields, so an empty last column still counts toward
        // the length.
        String[] row = metadata.toCSV().split(",", -1);
        assertEquals(titles.size(), row.length);
        assertEquals("33333333", row[titles.indexOf("Timestamp")]);
        assertEquals("10000000", row[titles.indexOf("ExposureTime")]);
        assertEquals("400", row[titles.indexOf("Sensitivity")]);
        assertEquals("800", row[titles.indexOf("MaxAnalogSensitivity")]);
        assertEquals("2.0", row[titles.indexOf("ColorGainRed")]);
        assertEquals("1.5", row[titles.indexOf("ColorGainBlue")]);
        assertEquals("120.5", row[titles.indexOf("Light")]);
        assertEquals("9.5", row[titles.indexOf("AxisY")]);
        // Readings the capture result does not hold.
        assertEquals("NaN", row[titles.indexOf("FrameDuration")]);
        assertEquals("NaN", row[titles.indexOf("FlashState")]);

        Map<String, Object> map = metadata.toMap();
        assertEquals(titles.size(), map.size());
        // Map keys are the titles with a lower-case first letter, and values keep their types
        // (Integer 400, Float -1.0f) where the CSV holds text.
        assertEquals(400, map.get("sensitivity"));
        assertEquals(-1.0f, map.get("axisZ"));
        assertNull(map.get("frameDuration"));
    }

    @Test
    public void missingLightAndAxesAreNaN() {
        FrameSensorsMetadata metadata = new FrameSensorsMetadata(ShadowCameraCharacteristics.newCameraCharacteristics(),
                TotalCaptureResultBuilder.newBuilder().build(), null, null);

        for (String value : metadata.toCSV().split(",", -1)) {
            assertEquals("NaN", value);
        }
    }
}
