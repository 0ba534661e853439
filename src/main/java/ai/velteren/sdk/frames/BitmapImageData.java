/*
 * Immutable bundle describing one preprocessed camera frame: the producer id, the camera-side
 * BitmapInfo, a display Bitmap, the capture timestamp, sensor metadata and an orientation flag.
 * CameraFramesProducer builds one per frame from a preprocessing result and hands the same
 * instance to every registered consumer.
 */
package ai.velteren.sdk.frames;

import ai.velteren.sdk.preprocessing.BitmapInfo;

import android.graphics.Bitmap;

import frames.FrameSensorsMetadata;

public class BitmapImageData {

    /**
     * CameraFramesProducer fills this with the camera id taken from the frame's CameraConfig.
     */
    private final String producerId;

    private final BitmapInfo cameraBitmap;

    private final Bitmap displayBitmap;

    private final double timestamp;

    private final FrameSensorsMetadata frameMetadata;

    /**
     * Copied from the preprocessing result's isValidOrientation.
     */
    private final boolean validOrientation;

    public BitmapImageData(
            String producerId,
            BitmapInfo cameraBitmap,
            Bitmap displayBitmap,
            double timestamp,
            FrameSensorsMetadata frameMetadata,
            boolean validOrientation) {
        this.producerId = producerId;
        this.cameraBitmap = cameraBitmap;
        this.displayBitmap = displayBitmap;
        this.timestamp = timestamp;
        this.frameMetadata = frameMetadata;
        this.validOrientation = validOrientation;
    }

    public BitmapInfo getCameraBitmap() {
        return cameraBitmap;
    }

    public Bitmap getDisplayBitmap() {
        return displayBitmap;
    }

    public FrameSensorsMetadata getFrameMetadata() {
        return frameMetadata;
    }

    public String getProducerId() {
        return producerId;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public boolean isValidOrientation() {
        return validOrientation;
    }
}
