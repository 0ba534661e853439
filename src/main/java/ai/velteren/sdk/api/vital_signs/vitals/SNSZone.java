/*
 * Zone categories that an SNS zone vital sign can report, including UNKNOWN.
 */
package ai.velteren.sdk.api.vital_signs.vitals;

public enum SNSZone {
    UNKNOWN, LOW, NORMAL, HIGH
}
