/*
 * Pairs an integer message type, one of the MESSAGE_ constants 0 to 11, with an untyped payload.
 * Readers of pollMessage results must cast the value according to its type.
 */
package ai.velteren.sdk.processing;

public class CoreMessage {

    public static final int MESSAGE_ERROR = 0;
    public static final int MESSAGE_WARNING = 1;
    public static final int MESSAGE_RESET = 2;
    public static final int MESSAGE_DONE = 3;
    public static final int MESSAGE_HEART_RATE = 4;
    public static final int MESSAGE_BREATHING_RATE = 5;
    public static final int MESSAGE_OXYGEN_SATURATION = 6;
    public static final int MESSAGE_BLOOD_PRESSURE = 7;
    public static final int MESSAGE_SNR = 8;
    public static final int MESSAGE_PAI = 9;
    public static final int MESSAGE_AMBIENCE = 10;
    public static final int MESSAGE_REPORT_VALID = 11;

    private final int type;
    /**
     * Declared as Object, so the payload's real type is tied to type only by convention; this
     * class checks nothing.
     */
    private final Object value;

    public CoreMessage(int type, Object value) {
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
