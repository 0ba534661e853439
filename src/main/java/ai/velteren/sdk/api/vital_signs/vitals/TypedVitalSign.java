/*
 * Shared base for every concrete vital sign here: it stores an int type code and a value of type
 * T, both fixed at construction, and serves them through VitalSign.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

import ai.velteren.sdk.api.vital_signs.VitalSign;
import ai.velteren.sdk.api.vital_signs.VitalSignType;

public abstract class TypedVitalSign<T> implements VitalSign {
    @VitalSignType
    private final int type;
    private final T value;

    /**
     * Package-private, so only subclasses in this package choose a type code.
     */
    TypedVitalSign(@VitalSignType int type, T value) {
        this.type = type;
        this.value = value;
    }

    @Override
    @VitalSignType
    public int getType() {
        return type;
    }

    @Override
    public T getValue() {
        return value;
    }
}
