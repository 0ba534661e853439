/*
 * Preprocessing entry point: one camera image goes in, and one ImagePreprocessResult or null comes
 * out.
 */
package ai.velteren.sdk.preprocessing;

import android.media.Image;

/**
 * Turns a camera image into the bitmaps the session uses; null when the image gives none.
 */
public interface ImagePreprocessor {

    ImagePreprocessResult preprocess(Image image);
}
