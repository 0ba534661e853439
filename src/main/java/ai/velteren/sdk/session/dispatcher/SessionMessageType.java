/*
 * Routing keys for the dispatcher, which keeps one consumer list under each constant that gets a
 * consumer.
 */
package ai.velteren.sdk.session.dispatcher;

public enum SessionMessageType {
    IMAGE,
    WARNING,
    ERROR,
    VITAL_SIGN,
    FINAL_RESULTS,
    SESSION_STATE,
    LICENSE_INFO,
    ENABLED_VITAL_SIGNS,
    SNR_DATA,
    PAI_DATA,
    AMBIENCE_DATA,
    MEASUREMENT_START,
    PPG_DEVICE_BATTERY,
    PPG_DEVICE_INFO
}
