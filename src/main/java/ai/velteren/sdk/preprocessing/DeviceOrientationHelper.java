/*
 * Supplies the rotation angles and validity flag of the next frame as one DeviceOrientationInfo.
 */
package ai.velteren.sdk.preprocessing;

/**
 * Works out the rotations for the next frame from the device orientation.
 */
interface DeviceOrientationHelper {

    DeviceOrientationInfo getOrientationInfo();
}
