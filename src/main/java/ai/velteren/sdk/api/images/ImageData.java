/*
 * Immutable frame value handed to an ImageListener. The fields are stored as given, so the Bitmap,
 * the Rect and the JSONObject are the caller's own objects.
 */
package ai.velteren.sdk.api.images;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.json.JSONObject;

/**
 * One displayed frame: the bitmap, the ROI in its coordinates (null when there is none), the
 * image validity code and, in development mode, diagnostic data of the frame.
 */
public class ImageData {
    private final Bitmap image;
    private final Rect roi;
    private final int imageValidity;
    private final JSONObject diagnosticsJson;

    public ImageData(Bitmap image, Rect roi, int imageValidity) {
        // The three-argument form leaves the diagnostics null. Readers such as SdkExample's
        // onImage check for null before printing them.
        this(image, roi, imageValidity, null);
    }

    public ImageData(Bitmap image, Rect roi, int imageValidity, JSONObject diagnosticsJson) {
        this.image = image;
        this.roi = roi;
        this.imageValidity = imageValidity;
        this.diagnosticsJson = diagnosticsJson;
    }

    public Bitmap getImage() {
        return image;
    }

    public Rect getROI() {
        return roi;
    }

    public int getImageValidity() {
        return imageValidity;
    }

    public JSONObject getDiagnosticsJson() {
        return diagnosticsJson;
    }
}
