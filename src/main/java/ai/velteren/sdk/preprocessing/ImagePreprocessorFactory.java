package ai.velteren.sdk.preprocessing;

import ai.velteren.sdk.api.images.DeviceOrientation;
import ai.velteren.sdk.frames.camera.CameraLocation;

import android.content.Context;
import android.renderscript.RenderScript;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link ImagePreprocessor} instance factory.
 *
 */
public abstract class ImagePreprocessorFactory {

    /**
     * Without a camera orientation, all four orientations are allowed and the angle is fixed
     * modulo 360, so 450 gives 90. With one, only that orientation is allowed and the base angle
     * is 360 - maxDeviceAngle, so 90 gives 270, combined later with the live device angle.
     */
    private static DeviceOrientationHelper createOrientationHelper(DeviceOrientationSource deviceOrientationSource, DeviceOrientation cameraOrientation, int maxDeviceAngle) {
        List<DeviceOrientation> allowed = new ArrayList<>();
        DeviceOrientationHelper deviceOrientationProvider;
        if (cameraOrientation == null) {
            allowed.add(DeviceOrientation.PORTRAIT);
            allowed.add(DeviceOrientation.PORTRAIT_UPSIDE_DOWN);
            allowed.add(DeviceOrientation.LANDSCAPE_LEFT);
            allowed.add(DeviceOrientation.LANDSCAPE_RIGHT);
            deviceOrientationProvider = new FixedAngleOrientationHelper(deviceOrientationSource, maxDeviceAngle % 360, allowed);
        } else {
            allowed.add(cameraOrientation);
            deviceOrientationProvider = new RelativeOrientationHelper(deviceOrientationSource, 360 - maxDeviceAngle, allowed);
        }
        return deviceOrientationProvider;
    }

    /**
     * Creates an image preprocessor based on the given parameters.
     *
     * @param context                   The application context.
     * @param deviceOrientationSource   The source of the device orientation.
     * @param cameraOrientation         Camera orientation allowed for processing. If set to null, all portrait and landscape
     *                                  orientations will be allowed.
     * @param cameraLocation            The location of the camera that will be sending the image frames.
     * @param maxDeviceAngle            The device angle used for the image rotation. Without a camera orientation it is used
     *                                  as a fixed angle; otherwise the rotation is computed relative to it and the current
     *                                  device orientation angle.
     */
    public static ImagePreprocessor create(Context context, DeviceOrientationSource deviceOrientationSource, DeviceOrientation cameraOrientation, CameraLocation cameraLocation, int maxDeviceAngle) {
        // Only FRONT turns on mirroring; every other value, null included, is left unmirrored.
        boolean front = cameraLocation == CameraLocation.FRONT;
        // The native converter runs first and hands frames to the RenderScript converter once the
        // Y row stride differs from the width. Both converters get the same mirror flag.
        return new ConvertingImagePreprocessor(new YUVToBitmapProcessor(new RenderScriptYuvConverter(RenderScript.create(context), front), front), createOrientationHelper(deviceOrientationSource, cameraOrientation, maxDeviceAngle));
    }
}
