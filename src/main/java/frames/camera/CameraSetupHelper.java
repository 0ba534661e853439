/*
 * Builds, in one static call, the repeating camera request a measurement uses. It starts from the
 * preview template and overrides the 3A and flash controls. It then picks a focus mode by
 * measurement mode, and last applies locks and exposure compensation from the caller's camera
 * settings. The builder is returned without being built, so the caller can still add to it.
 */
package frames.camera;

import ai.velteren.sdk.session.MeasurementMode;
import ai.velteren.sdk.utils.OptionalMap;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;

/**
 * Builds the repeating capture request of a measurement camera.
 */
public abstract class CameraSetupHelper {

    /**
     * A preview request with auto exposure and white balance held at the fixed frame rate
     * [fps, fps], and the flash off. Auto exposure is plain ON (never an auto-flash mode), so the
     * torch that Camera2Camera switches through FLASH_MODE takes effect. Face measurements focus
     * continuously; finger measurements, where the finger covers the lens, turn autofocus off. A
     * focus mode the camera does not list is not set.
     *
     * <p>The camera settings may set "controlAeLock" and "controlAwbLock" (Boolean, default false)
     * and "controlAeExposureCompensation" (Integer, in the camera's compensation steps, default 0).
     */
    public static CaptureRequest.Builder resolveCaptureRequest(CameraDevice cameraDevice, CameraCharacteristics characteristics, int fps, MeasurementMode measurementMode, OptionalMap cameraSettings) throws CameraAccessException {
        // The preview template supplies the defaults for every key not set below.
        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        // A range with equal bounds, for example [30, 30] for fps 30, keeps auto exposure from
        // lowering the frame rate to lengthen exposure.
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(fps, fps));
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

        int afMode = measurementMode == MeasurementMode.FINGER
                ? CaptureRequest.CONTROL_AF_MODE_OFF
                : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        // A null list counts as no supported modes, so the AF mode stays as the template left it.
        int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (afModes != null) {
            for (int mode : afModes) {
                if (mode == afMode) {
                    // Set only when the camera lists the mode. For example, a camera listing only
                    // OFF gets OFF for finger measurements but no AF setting for face
                    // measurements.
                    builder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
                    break;
                }
            }
        }

        // These three keys are set after the auto modes and sit on top of them; with the default
        // false locks, exposure and white balance keep adapting.
        builder.set(CaptureRequest.CONTROL_AE_LOCK, cameraSettings.getBoolean("controlAeLock", false));
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, cameraSettings.getBoolean("controlAwbLock", false));
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, cameraSettings.getInt("controlAeExposureCompensation", 0));

        return builder;
    }
}
