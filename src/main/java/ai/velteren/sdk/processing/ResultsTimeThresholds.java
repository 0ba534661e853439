/*
 * Keyed by the int constants that @VitalSignType marks, so each vital sign can have its own
 * waiting time.
 */
package ai.velteren.sdk.processing;

import ai.velteren.sdk.api.vital_signs.VitalSignType;

/**
 * The shortest measurement, in seconds, after which a vital sign is reported.
 */
public interface ResultsTimeThresholds {

    long getThreshold(@VitalSignType int vitalSignType);
}
