// Stands in for the device's display surface behind a TextureView: Robolectric gives no canvas
// from lockCanvas, so here it is a bitmap the view's size, and each posted frame is kept.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.List;

@Implements(TextureView.class)
public class HostTextureView extends ShadowView {
    @RealObject
    private TextureView view;

    private final List<Bitmap> posted = new ArrayList<>();
    private Bitmap locked;

    /**
     * Null until the view's surface is available, as on a device.
     */
    @Implementation
    protected Canvas lockCanvas(Rect dirty) {
        if (!view.isAvailable()) return null;
        locked = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        return new Canvas(locked);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        posted.add(locked);
    }

    /**
     * The frames posted to the surface, oldest first.
     */
    public List<Bitmap> getPosted() {
        return posted;
    }
}
