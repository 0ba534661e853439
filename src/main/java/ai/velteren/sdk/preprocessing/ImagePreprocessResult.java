package ai.velteren.sdk.preprocessing;

import android.graphics.Bitmap;

/**
 * Image processing result information.
 *
 */
public class ImagePreprocessResult {
    /**
     * When built by ConvertingImagePreprocessor this holds the same Bitmap object as
     * displayBitmap. If RenderScriptYuvConverter produced it, the next frame overwrites its
     * pixels.
     */
    private final BitmapInfo cameraBitmap;
    private final Bitmap displayBitmap;
    private final boolean validOrientation;

    public ImagePreprocessResult(BitmapInfo cameraBitmap, Bitmap displayBitmap, boolean validOrientation) {
        this.cameraBitmap = cameraBitmap;
        this.displayBitmap = displayBitmap;
        this.validOrientation = validOrientation;
    }

    /**
     * Gets the bitmap resulting from the image processing, together with its face-up angle.
     */
    public BitmapInfo getCameraBitmap() {
        return cameraBitmap;
    }

    /**
     * Gets the bitmap resulting from the image processing, for presenting on screen.
     */
    public Bitmap getDisplayBitmap() {
        return displayBitmap;
    }

    /**
     * Gives indication if the device orientation was one of the allowed orientations.
     */
    public boolean isValidOrientation() {
        return validOrientation;
    }
}
