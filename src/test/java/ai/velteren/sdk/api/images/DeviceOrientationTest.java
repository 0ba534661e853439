/*
 * Checks DeviceOrientation.fromAngle. The four quarter-turn angles map to their named
 * orientations, and any other angle gives null instead of an exception.
 */
package ai.velteren.sdk.api.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DeviceOrientationTest {

    @Test
    public void fromAngleMapsEachQuarterTurn() {
        assertEquals(DeviceOrientation.PORTRAIT, DeviceOrientation.fromAngle(0));
        assertEquals(DeviceOrientation.LANDSCAPE_LEFT, DeviceOrientation.fromAngle(90));
        assertEquals(DeviceOrientation.PORTRAIT_UPSIDE_DOWN, DeviceOrientation.fromAngle(180));
        assertEquals(DeviceOrientation.LANDSCAPE_RIGHT, DeviceOrientation.fromAngle(270));
    }

    @Test
    public void fromAngleOfAnyOtherAngleIsNull() {
        assertNull(DeviceOrientation.fromAngle(45));
        // 360 is not reduced to 0, so a full turn is also unmapped.
        assertNull(DeviceOrientation.fromAngle(360));
    }
}
