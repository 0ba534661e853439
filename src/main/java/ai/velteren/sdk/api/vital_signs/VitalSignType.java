package ai.velteren.sdk.api.vital_signs;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A vital sign type: one single-bit flag, so types combine into a mask.
 */
@Retention(RetentionPolicy.SOURCE)
@IntDef({1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
        131072, 262144, 524288, 1048576, 2097152})
public @interface VitalSignType {
}
