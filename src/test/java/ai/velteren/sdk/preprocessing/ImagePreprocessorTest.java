/*
 * Checks the image preprocessor's conversion of a planar YUV frame into a display bitmap. The
 * frame is grey with a coloured centre and a top-left marker in the centre's colour, so position
 * can be read from colour. The back camera keeps the layout, the front camera mirrors it, and a 90
 * degree sensor offset with PORTRAIT orientation rotates it. An accelerometer event sent to the
 * shared orientation source then flags the next result as invalid. Colours are compared per
 * channel with a small tolerance.
 */
package ai.velteren.sdk.preprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.velteren.sdk.api.images.DeviceOrientation;
import ai.velteren.sdk.frames.camera.CameraLocation;

import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.nio.ByteBuffer;

import host.HostImage;

@RunWith(RobolectricTestRunner.class)
public class ImagePreprocessorTest {
    /**
     * MARK is the side of the top-left marker in luma samples; the chroma planes get a marker half
     * as wide.
     */
    private static final int W = 64, H = 48, MARK = 8;
    private static final int BACKGROUND = 0x808080, AREA = 0xc8643c;

    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceOrientationAccelerometerSource source = new DeviceOrientationAccelerometerSource(app);

    @Test
    public void convertsColoursAndMirrorsTheFrontCamera() {
        Bitmap back = ImagePreprocessorFactory.create(app, source, null, CameraLocation.BACK, 0).preprocess(markedImage()).getDisplayBitmap();
        assertEquals(W, back.getWidth());
        assertEquals(H, back.getHeight());
        // The centre and the marker read the area's colour, and the far corners read the
        // background.
        assertColour(AREA, back, W / 2, H / 2);
        assertColour(BACKGROUND, back, W - 1, H - 1);
        assertColour(AREA, back, 0, 0);
        assertColour(BACKGROUND, back, W - 1, 0);

        Bitmap front = ImagePreprocessorFactory.create(app, source, null, CameraLocation.FRONT, 0).preprocess(markedImage()).getDisplayBitmap();
        // Mirroring moves the marker from the left edge to the right.
        assertColour(AREA, front, W - 1, 0);
        assertColour(BACKGROUND, front, 0, 0);
    }

    @Test
    public void portraitRotationTurnsTheFrameAndOtherOrientationsAreInvalid() {
        // A back camera whose sensor is mounted at 90 degrees, as the session passes its offset.
        ImagePreprocessor preprocessor = ImagePreprocessorFactory.create(app, source, DeviceOrientation.PORTRAIT, CameraLocation.BACK, 90);
        ImagePreprocessResult portrait = preprocessor.preprocess(markedImage());
        Bitmap bitmap = portrait.getDisplayBitmap();
        assertTrue(portrait.isValidOrientation());
        // Width and height swap after the quarter turn.
        assertEquals(H, bitmap.getWidth());
        assertEquals(W, bitmap.getHeight());
        // The marker at the top-left lands at the top-right, where a clockwise quarter turn puts
        // it.
        assertColour(AREA, bitmap, H - 1, 0);
        assertColour(BACKGROUND, bitmap, 0, 0);

        // The device turned to landscape (gravity along -X).
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{-9.8f, 0, 0}).build());
        assertFalse(preprocessor.preprocess(markedImage()).isValidOrientation());
    }

    /**
     * A frame with a centred area and its top-left corner in the area's colour: the corner's samples
     * are copied from the centre's in each plane (I420, row stride = width).
     */
    private static Image markedImage() {
        Image image = new HostImage(W, H, 0, BACKGROUND, AREA, W / 4, H / 4);
        // Plane 0 is luma at full size and planes 1 and 2 are chroma at half size, so scale 2
        // halves both the centre's coordinates and the marker's side. For 64x48 the luma centre is
        // at row 24, column 32, and the chroma centre at row 12, column 16, with a 4x4 chroma
        // marker.
        for (int p = 0; p < 3; p++) {
            int scale = p == 0 ? 1 : 2, stride = image.getPlanes()[p].getRowStride();
            ByteBuffer plane = image.getPlanes()[p].getBuffer();
            byte centre = plane.get(H / 2 / scale * stride + W / 2 / scale);
            for (int y = 0; y < MARK / scale; y++)
                for (int x = 0; x < MARK / scale; x++)
                    plane.put(y * stride + x, centre);
        }
        return image;
    }

    private static void assertColour(int rgb, Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        // Alpha must be fully opaque.
        assertEquals(0xff, pixel >>> 24);
        // Shifts 0, 8 and 16 check blue, green and red, each within 3 of the expected value to
        // allow for rounding in the conversion.
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals("pixel " + x + "," + y, (rgb >> shift) & 0xff, (pixel >> shift) & 0xff, 3);
    }
}
