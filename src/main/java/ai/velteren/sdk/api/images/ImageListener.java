/*
 * Callback that receives each frame's ImageData from a session it is attached to.
 */
package ai.velteren.sdk.api.images;

public interface ImageListener {
    void onImage(ImageData imageData);
}
