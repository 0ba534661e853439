/*
 * Immutable licence key and optional product id, passed to a session builder's build call.
 */
package ai.velteren.sdk.api.license;

/**
 * The licence key, and optionally the product id; both are checked for their form when a session
 * is built.
 */
public class LicenseDetails {
    private final String licenseKey;
    private final String productId;

    public LicenseDetails(String licenseKey) {
        // The one-argument form leaves the product id null.
        this(licenseKey, null);
    }

    public LicenseDetails(String licenseKey, String productId) {
        this.licenseKey = licenseKey;
        this.productId = productId;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getProductId() {
        return productId;
    }
}
