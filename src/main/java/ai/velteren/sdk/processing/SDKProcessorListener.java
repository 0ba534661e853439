/*
 * Receives an SDKProcessor's output: licence results or licence errors, and, during a measurement,
 * each vital sign as it comes, the final results, SNR, PAI and ambience data, warnings and errors.
 */
package ai.velteren.sdk.processing;

import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.alerts.WarningData;
import ai.velteren.sdk.api.vital_signs.VitalSign;
import ai.velteren.sdk.api.vital_signs.VitalSignsResults;
import ai.velteren.sdk.license.LicenseResult;

public interface SDKProcessorListener {

    void onLicenseError(ErrorData errorData);

    void onLicenseResult(LicenseResult licenseResult);

    void onProcessorVitalSign(VitalSign vitalSign);

    void onProcessorFinalResults(VitalSignsResults vitalSignsResults);

    void onProcessorSNR(SNRData snrData);

    void onProcessorPAI(PAIData paiData);

    void onProcessorAmbience(AmbienceData ambienceData);

    void onProcessorWarning(WarningData warningData);

    void onProcessorError(ErrorData errorData);
}
