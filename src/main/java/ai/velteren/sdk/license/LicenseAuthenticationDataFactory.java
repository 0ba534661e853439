/*
 * Builds LicenseAuthenticationData from the licence details and the calling app's package name.
 */
package ai.velteren.sdk.license;

import ai.velteren.sdk.api.license.LicenseDetails;

import android.content.Context;

public abstract class LicenseAuthenticationDataFactory {

    /**
     * Neither argument is checked, so a null context or null licence details throws
     * NullPointerException.
     */
    public static LicenseAuthenticationData create(Context context, LicenseDetails licenseDetails) {
        return new LicenseAuthenticationData(licenseDetails.getLicenseKey(), licenseDetails.getProductId(), context.getPackageName());
    }
}
