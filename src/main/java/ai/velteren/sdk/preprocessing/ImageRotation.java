package ai.velteren.sdk.preprocessing;

/**
 * A helper enum representing possible allowed values for image processor rotation.
 *
 */
public enum ImageRotation {
    ROTATION_0,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270;

    public static ImageRotation fromAngle(Integer angle) {
        if (angle == null) return null;
        // Angles are reduced modulo 360, so 450 gives ROTATION_90. Java keeps the sign of the
        // remainder, so -90 and any value that is not a multiple of 90 give null.
        switch (angle % 360) {
            case 0:
                return ImageRotation.ROTATION_0;
            case 90:
                return ImageRotation.ROTATION_90;
            case 180:
                return ImageRotation.ROTATION_180;
            case 270:
                return ImageRotation.ROTATION_270;
            default:
                return null;
        }
    }

    /**
     * Get the angle represented by this instance.
     *
     * @return One of 0, 90, 180 or 270.
     */
    public int toAngle() {
        switch (this) {
            case ROTATION_0:
                return 0;
            case ROTATION_90:
                return 90;
            case ROTATION_180:
                return 180;
            case ROTATION_270:
            default:
                return 270;
        }
    }
}
