/*
 * Six stress categories, UNKNOWN first, carried as the value of VitalSignStressLevel.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public enum StressLevel {
    UNKNOWN, LOW, NORMAL, MILD, HIGH, EXTREME
}
