// Stands in for the camera HAL's side of an ImageReader: Robolectric's ImageReader hands out
// images without planes, so the frames that CameraHost queues on a reader's surface are handed
// out here instead.
package host;

import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ImageReader.class)
public class HostImageReader extends ShadowImageReader {
    static final Map<Surface, HostImageReader> bySurface = new ConcurrentHashMap<>();

    private volatile Image latest;

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        bySurface.put(surface, this);
        return surface;
    }

    /**
     * Only one frame is queued and no count of acquired images is kept, so this never throws.
     * ImageReader throws IllegalStateException once maxImages images are held.
     */
    @Implementation
    protected Image acquireLatestImage() {
        Image image = latest;
        latest = null;
        return image;
    }

    @Implementation
    @Override
    protected void close() {
        bySurface.values().remove(this);
        super.close();
    }

    /**
     * Queues the frame and posts it to the surface, which tells the reader's listener.
     */
    void deliver(Surface surface, Image image) {
        latest = image;
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
    }
}
