/*
 * Reports one constant angle as both rotation values and checks the source's current orientation
 * against the allowed list, so only the validity flag changes from frame to frame.
 */
package ai.velteren.sdk.preprocessing;

import ai.velteren.sdk.api.images.DeviceOrientation;

import java.util.List;

class FixedAngleOrientationHelper implements DeviceOrientationHelper {
    private final DeviceOrientationSource source;
    private final int angle;
    private final List<DeviceOrientation> allowedOrientations;

    FixedAngleOrientationHelper(DeviceOrientationSource source, int angle, List<DeviceOrientation> allowedOrientations) {
        this.source = source;
        this.angle = angle;
        this.allowedOrientations = allowedOrientations;
    }

    @Override
    public DeviceOrientationInfo getOrientationInfo() {
        DeviceOrientation deviceOrientation = source.getOrientation();
        return new DeviceOrientationInfo(angle, angle, allowedOrientations.contains(deviceOrientation));
    }
}
