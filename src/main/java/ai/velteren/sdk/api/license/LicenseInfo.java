/*
 * Immutable pair of a licence's activation info and its offline measurement allowance, as received
 * by SessionInfoListener.onLicenseInfo.
 */
package ai.velteren.sdk.api.license;

/**
 * The offline measurements are null when the licence grants none.
 */
public class LicenseInfo {
    private final LicenseActivationInfo licenseActivationInfo;
    private final LicenseOfflineMeasurements licenseOfflineMeasurements;

    public LicenseInfo(LicenseActivationInfo licenseActivationInfo, LicenseOfflineMeasurements licenseOfflineMeasurements) {
        this.licenseActivationInfo = licenseActivationInfo;
        this.licenseOfflineMeasurements = licenseOfflineMeasurements;
    }

    public LicenseActivationInfo getLicenseActivationInfo() {
        return licenseActivationInfo;
    }

    /**
     * Callers must check the result for null before reading any counts from it.
     */
    public LicenseOfflineMeasurements getLicenseOfflineMeasurements() {
        return licenseOfflineMeasurements;
    }
}
