/*
 * Receives single vital signs through onVitalSign and a measurement's whole results through
 * onFinalResults.
 */
package ai.velteren.sdk.api.vital_signs;

public interface VitalSignsListener {
    void onVitalSign(VitalSign vitalSign);

    void onFinalResults(VitalSignsResults vitalSignsResults);
}
