/*
 * A vital sign: its single-bit type and a value whose class depends on the type.
 */
package ai.velteren.sdk.api.vital_signs;

public interface VitalSign {
    @VitalSignType
    int getType();

    Object getValue();
}
