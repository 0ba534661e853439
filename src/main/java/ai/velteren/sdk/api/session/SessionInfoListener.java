/*
 * Callbacks through which a session reports its state changes, warnings, errors, licence
 * information and the vital signs it has enabled, each as one value object per call.
 */
package ai.velteren.sdk.api.session;

import ai.velteren.sdk.api.SessionEnabledVitalSigns;
import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.alerts.WarningData;
import ai.velteren.sdk.api.license.LicenseInfo;

public interface SessionInfoListener {
    void onSessionStateChange(SessionState sessionState);

    void onWarning(WarningData warningData);

    void onError(ErrorData errorData);

    void onLicenseInfo(LicenseInfo licenseInfo);

    void onEnabledVitalSigns(SessionEnabledVitalSigns enabledVitalSigns);
}
