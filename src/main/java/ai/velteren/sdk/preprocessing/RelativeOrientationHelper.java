/*
 * Derives rotations from a base angle plus the source's current orientation angle, and marks the
 * orientation valid only when it is in the allowed list.
 */
package ai.velteren.sdk.preprocessing;

import ai.velteren.sdk.api.images.DeviceOrientation;

import java.util.List;

class RelativeOrientationHelper implements DeviceOrientationHelper {
    private final DeviceOrientationSource source;
    private final int baseAngle;
    private final List<DeviceOrientation> allowedOrientations;

    RelativeOrientationHelper(DeviceOrientationSource source, int baseAngle, List<DeviceOrientation> allowedOrientations) {
        this.source = source;
        this.baseAngle = baseAngle;
        this.allowedOrientations = allowedOrientations;
    }

    @Override
    public DeviceOrientationInfo getOrientationInfo() {
        DeviceOrientation deviceOrientation = source.getOrientation();

        // The % binds before the subtraction, so each value lies in 1 to 360. With base 270,
        // device angle 0 gives 360 - 270 = 90 and device angle 90 gives 360 - 0 = 360; the second
        // value here is 90.
        return new DeviceOrientationInfo(360 - (baseAngle + source.getOrientationAngle()) % 360, 360 - (baseAngle) % 360, allowedOrientations.contains(deviceOrientation));
    }
}
