/*
 * Reports how the device is held, both as raw axis readings and as a DeviceOrientation or its
 * angle. After release, it keeps returning the last readings.
 */
package ai.velteren.sdk.preprocessing;

import ai.velteren.sdk.api.images.DeviceOrientation;
import ai.velteren.sdk.internal.OrientationAxisInfo;

/**
 * Tells how the device is currently held.
 */
public interface DeviceOrientationSource {

    /**
     * The latest raw axis readings.
     */
    OrientationAxisInfo getAxisInfo();

    DeviceOrientation getOrientation();

    /**
     * The orientation as an angle: 0, 90, 180 or 270.
     */
    int getOrientationAngle();

    /**
     * Stops the readings; the last ones are kept.
     */
    void release();
}
