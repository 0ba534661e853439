/*
 * Builds the native-backed SDKDriver. create gathers the model assets folder and a PEM bundle of
 * the device's trusted CA certificates, then passes them to SDKDriverImpl together with the
 * caller's sensor, session and mode settings. The certificate export runs on every call and
 * rewrites one file under the app's files directory. Any keystore or file failure surfaces as an
 * INITIALIZATION HealthMonitorException before the driver is constructed.
 */
package ai.velteren.sdk.processing;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.session.demographics.SubjectDemographic;
import ai.velteren.sdk.frames.camera.CameraConfig;
import ai.velteren.sdk.license.LicenseAuthenticationData;
import ai.velteren.sdk.logging.SessionFolder;
import ai.velteren.sdk.ppg_data.AccelerometerConfig;
import ai.velteren.sdk.ppg_data.GyroscopeConfig;
import ai.velteren.sdk.ppg_data.ppg_device.PPGSensorConfig;
import ai.velteren.sdk.utils.Utils;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

public abstract class CoreDriverFactory {

    public static SDKDriver create(Context context, LicenseAuthenticationData licenseAuthenticationData, List<CameraConfig> cameras, List<PPGSensorConfig> ppgSensors, List<AccelerometerConfig> accelerometers, List<GyroscopeConfig> gyroscopes, SessionFolder sessionFolder, CoreDriverOperationMode operationMode, SubjectDemographic subjectDemographic, long sdkLoadTime, boolean enforceLicenseVerification) {
        // Arguments are evaluated left to right, so the assets are copied and the certificate file
        // is written before native init runs. The literal 0 is the slot that SDKDriverImpl passes
        // to init as cameraIndex.
        return new SDKDriverImpl(
                context,
                sdkLoadTime,
                "5.4.1.7e5c6c6a",
                Utils.copyFromAssetManager(context, "models", "velteren"),
                sessionFolder,
                licenseAuthenticationData,
                exportSystemCertificates(context),
                cameras,
                ppgSensors,
                accelerometers,
                gyroscopes,
                0,
                subjectDemographic,
                operationMode,
                enforceLicenseVerification);
    }

    /**
     * Reads every certificate from the AndroidCAStore keystore and wraps each DER encoding in
     * Base64 between BEGIN and END CERTIFICATE markers. It writes the concatenation to
     * android_cert.pem in the files directory and returns that path. An empty store still produces
     * the file, with empty contents.
     */
    private static String exportSystemCertificates(Context context) {
        StringBuilder systemCertificates = new StringBuilder();
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            if (store == null) {
                throw new HealthMonitorException("INITIALIZATION", 30500);
            }
            // A KeyStore must be loaded before aliases() can be called; without this step that
            // call throws KeyStoreException.
            store.load(null, null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                final String alias = aliases.nextElement();
                X509Certificate cert = (X509Certificate) store.getCertificate(alias);
                byte[] cert_data = cert.getEncoded();
                systemCertificates.append("-----BEGIN CERTIFICATE-----\n")
                        .append(new String(Base64.encode(cert_data, 64)))
                        .append("-----END CERTIFICATE-----\n");
            }
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            throw new HealthMonitorException("INITIALIZATION", 30500);
        }

        String certificatePath = context.getFilesDir() + File.separator + "android_cert.pem";
        try {
            // Files.newOutputStream with no options creates or truncates the file, so each driver
            // creation replaces the previous bundle.
            OutputStream writer = Files.newOutputStream(Paths.get(certificatePath));
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(writer);
            outputStreamWriter.write(systemCertificates.toString());
            outputStreamWriter.close();
        } catch (IOException e) {
            throw new HealthMonitorException("INITIALIZATION", 30500);
        }

        return certificatePath;
    }
}
