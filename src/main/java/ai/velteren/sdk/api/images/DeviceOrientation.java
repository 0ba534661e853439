/*
 * The four device orientations, with fromAngle turning a right-angle sensor reading into one of
 * them.
 */
package ai.velteren.sdk.api.images;

public enum DeviceOrientation {
    PORTRAIT, PORTRAIT_UPSIDE_DOWN, LANDSCAPE_LEFT, LANDSCAPE_RIGHT;

    /**
     * Maps a device angle in the orientation sensor's convention (90 when the device's left side
     * is up, 270 when its right side is up) to an orientation; any other angle than 0, 90, 180 and
     * 270 gives null.
     */
    public static DeviceOrientation fromAngle(int angle) {
        switch (angle) {
            case 0:
                return PORTRAIT;
            case 90:
                return LANDSCAPE_LEFT;
            case 180:
                return PORTRAIT_UPSIDE_DOWN;
            case 270:
                return LANDSCAPE_RIGHT;
            // Angles are not normalised, so 360 or -90 also give null, and callers must check the
            // result for null.
            default:
                return null;
        }
    }
}
