/*
 * Immutable holder of one accelerometer reading as three floats, set once in the constructor and
 * read through getters; nothing here checks or scales them.
 */
package ai.velteren.sdk.internal;

/**
 * The accelerometer's x, y and z readings (m/s²) at one moment.
 */
public class OrientationAxisInfo {

    private final float x;
    private final float y;
    private final float z;

    public OrientationAxisInfo(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }
}
