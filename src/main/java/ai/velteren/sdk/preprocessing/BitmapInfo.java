/*
 * Immutable pairing of a converted frame bitmap with the rotation, in degrees, that turns it face
 * up; both values are fixed at construction.
 */
package ai.velteren.sdk.preprocessing;

import android.graphics.Bitmap;

/**
 * Image processing result information.
 *
 */
public class BitmapInfo {
    private final Bitmap bitmap;
    private final int faceUpAngle;

    public BitmapInfo(Bitmap bitmap, int faceUpAngle) {
        this.bitmap = bitmap;
        this.faceUpAngle = faceUpAngle;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getFaceUpAngle() {
        return faceUpAngle;
    }
}
