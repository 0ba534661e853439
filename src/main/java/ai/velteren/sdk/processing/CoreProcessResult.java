/*
 * Immutable per-frame output returned by the native process call in SDKDriverImpl. It carries a
 * region of interest, an integer validity code, face angles, RGB values and a face distance.
 */
package ai.velteren.sdk.processing;

import android.graphics.Rect;

public class CoreProcessResult {

    private final Rect roi;
    private final int imageValidity;
    private final double[] faceAngles;
    private final int[] imageRGB;
    /**
     * Boxed so that it can be null; callers must check it before unboxing.
     */
    private final Double faceDistance;

    public CoreProcessResult(Rect roi, int imageValidity, double[] faceAngles, int[] imageRGB, Double faceDistance) {
        this.roi = roi;
        this.imageValidity = imageValidity;
        this.faceAngles = faceAngles;
        this.imageRGB = imageRGB;
        this.faceDistance = faceDistance;
    }

    public double[] getFaceAngles() {
        return faceAngles;
    }

    public Double getFaceDistance() {
        return faceDistance;
    }

    public int[] getImageRGB() {
        return imageRGB;
    }

    public int getImageValidity() {
        return imageValidity;
    }

    public Rect getROI() {
        return roi;
    }
}
