/*
 * Turns a camera Image into a preprocessing result. It reads the current orientation info and has
 * the format converter produce a bitmap rotated by the portrait rotation. It then records the
 * further rotation that brings that bitmap face up, together with whether the orientation is
 * allowed.
 */
package ai.velteren.sdk.preprocessing;

import android.graphics.Bitmap;
import android.media.Image;

class ConvertingImagePreprocessor implements ImagePreprocessor {
    private final ImageFormatConverter converter;
    private final DeviceOrientationHelper orientationHelper;

    ConvertingImagePreprocessor(ImageFormatConverter converter, DeviceOrientationHelper orientationHelper) {
        this.converter = converter;
        this.orientationHelper = orientationHelper;
    }

    @Override
    public ImagePreprocessResult preprocess(Image image) {
        DeviceOrientationInfo orientationInfo = orientationHelper.getOrientationInfo();
        Bitmap bitmap = converter.process(image, orientationInfo.getPortraitRotation());
        if (bitmap == null) return null;
        // Example: face-up 90 and portrait 0 give dr 90 and (360 - 90) % 360 = 270; face-up 0 and
        // portrait 90 give dr -90 and 450 % 360 = 90.
        int dr = orientationInfo.getFaceUpRotation() - orientationInfo.getPortraitRotation();
        int faceUpRotation = (360 - dr) % 360;
        return new ImagePreprocessResult(new BitmapInfo(bitmap, faceUpRotation), bitmap, orientationInfo.isValid());
    }
}
