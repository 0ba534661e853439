/*
 * Immutable holder of one frame's rotations and validity flag. All three fields are final and are
 * set only by the package-private constructor, so a value can be passed between threads without
 * changing.
 */
package ai.velteren.sdk.preprocessing;

/**
 * Rotations in degrees for one frame: the portrait rotation is applied to the image, the face-up
 * rotation also follows how the device is held. Valid tells whether the device orientation is an
 * allowed one.
 */
class DeviceOrientationInfo {
    private final int faceUpRotation;
    private final int portraitRotation;
    private final boolean valid;

    /**
     * Stores the arguments as given; no check limits the rotations to particular angles.
     */
    DeviceOrientationInfo(int faceUpRotation, int portraitRotation, boolean valid) {
        this.faceUpRotation = faceUpRotation;
        this.portraitRotation = portraitRotation;
        this.valid = valid;
    }

    int getFaceUpRotation() {
        return faceUpRotation;
    }

    int getPortraitRotation() {
        return portraitRotation;
    }

    boolean isValid() {
        return valid;
    }
}
