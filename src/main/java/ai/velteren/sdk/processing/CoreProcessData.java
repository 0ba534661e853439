/*
 * Immutable input for one camera frame. SDKDriverImpl.process forwards the bitmap, its face-up
 * angle as the orientation, the camera ID, the timestamp and the metadata as CSV to the native
 * core.
 */
package ai.velteren.sdk.processing;

import ai.velteren.sdk.preprocessing.BitmapInfo;

import frames.FrameSensorsMetadata;

public class CoreProcessData {

    private final BitmapInfo bitmapInfo;
    private final String cameraId;
    private final double timestamp;
    /**
     * Optional; when it is null, the native call receives null instead of a CSV string.
     */
    private final FrameSensorsMetadata frameMetadata;

    public CoreProcessData(BitmapInfo bitmapInfo, String cameraId, double timestamp, FrameSensorsMetadata frameMetadata) {
        this.bitmapInfo = bitmapInfo;
        this.cameraId = cameraId;
        this.timestamp = timestamp;
        this.frameMetadata = frameMetadata;
    }

    public BitmapInfo getBitmapInfo() {
        return bitmapInfo;
    }

    public String getCameraId() {
        return cameraId;
    }

    public FrameSensorsMetadata getFrameMetadata() {
        return frameMetadata;
    }

    public double getTimestamp() {
        return timestamp;
    }
}
