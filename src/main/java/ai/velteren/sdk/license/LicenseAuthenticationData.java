/*
 * Immutable holder of three strings; LicenseAuthenticationDataFactory fills the key and product id
 * from LicenseDetails and the package name from the Android Context.
 */
package ai.velteren.sdk.license;

/**
 * What the core authenticates the licence with: the licence key, the product id (may be null) and
 * the package name of the app that uses the SDK.
 */
public class LicenseAuthenticationData {

    private final String licenseKey;
    private final String productId;
    private final String packageName;

    /**
     * No value is checked here, so a null key or package name is kept as given.
     */
    public LicenseAuthenticationData(String licenseKey, String productId, String packageName) {
        this.licenseKey = licenseKey;
        this.productId = productId;
        this.packageName = packageName;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getProductId() {
        return productId;
    }

    public String getPackageName() {
        return packageName;
    }
}
