/*
 * Receives the same SNR, PAI and ambience data types that SDKProcessorListener gets, plus the
 * MeasurementInfo of each measurement as it begins.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.internal.MeasurementInfo;
import ai.velteren.sdk.processing.AmbienceData;
import ai.velteren.sdk.processing.PAIData;
import ai.velteren.sdk.processing.SNRData;

/**
 * Development data of a session in development mode. Given in the session options under
 * "developmentListener"; called on a thread of its own.
 */
public interface DevelopmentListener {

    void onSNRData(SNRData snrData);

    void onPAIData(PAIData paiData);

    void onAmbienceData(AmbienceData ambienceData);

    /**
     * Called when a measurement starts.
     */
    void onMeasurementInfo(MeasurementInfo measurementInfo);
}
