/*
 * Pairs an int type with an untyped value; readers must check the type before casting getValue,
 * because the value's class differs per type.
 */
package ai.velteren.sdk.license;

/**
 * Message read from the core's licence part. The value's runtime type depends on the type: an
 * Integer error code for 0 and 1, a {@link LicenseTokenData} for 3 (activated), none for 4 (exit).
 */
public class LicenseMessage {

    private final int type;
    private final Object value;

    public LicenseMessage(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
