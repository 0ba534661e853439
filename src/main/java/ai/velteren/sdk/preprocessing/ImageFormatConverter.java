/*
 * Turns one camera Image into a Bitmap in a single call, given the frame's rotation angle.
 */
package ai.velteren.sdk.preprocessing;

import android.graphics.Bitmap;
import android.media.Image;

/**
 * Converts a camera image to a bitmap rotated by the given angle (0, 90, 180 or 270).
 */
interface ImageFormatConverter {

    Bitmap process(Image image, int rotation);
}
