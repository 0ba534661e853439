/*
 * Lists the measurement modes a session builder can fix; FINGER is deprecated.
 */
package ai.velteren.sdk.session;

public enum MeasurementMode {
    FACE,
    @Deprecated
    FINGER,
    PPG_DEVICE,
}
