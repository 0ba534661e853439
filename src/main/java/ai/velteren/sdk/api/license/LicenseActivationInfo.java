/*
 * Immutable holder of a licence activation's id, carried inside LicenseInfo.
 */
package ai.velteren.sdk.api.license;

public class LicenseActivationInfo {
    private final String activationId;

    public LicenseActivationInfo(String activationId) {
        this.activationId = activationId;
    }

    public String getActivationId() {
        return activationId;
    }
}
