/*
 * Static helpers for session setup. Class initialisation tries once to load a native library and
 * records success in nativeLibraryLoaded instead of throwing, and is_dev_mode is backed by that
 * library. The other helpers create the per-instance session folder and derive the default
 * vital-sign mask for a mode. They also check license details and subject demographics, throwing
 * an INITIALIZATION HealthMonitorException on the first rule broken.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.license.LicenseDetails;
import ai.velteren.sdk.api.session.demographics.SubjectDemographic;
import ai.velteren.sdk.api.vital_signs.VitalSignTypes;
import ai.velteren.sdk.logging.SessionFolder;

import android.content.Context;

import java.io.File;
import java.util.Date;
import java.util.List;

abstract class SessionUtils {

    static {
        // Assigned through a local so that the final field is set exactly once on either branch.
        boolean loaded;
        try {
            System.loadLibrary("binahhrv");
            loaded = true;
        } catch (SecurityException | UnsatisfiedLinkError e) {
            loaded = false;
        }
        nativeLibraryLoaded = loaded;
    }

    static final boolean nativeLibraryLoaded;

    static final Object lock = new Object();
    /**
     * Milliseconds since the epoch, taken once when the class is initialised.
     */
    static final long creationTime = new Date().getTime();

    static SessionFolder createSessionFolder(Context context, String instanceId) {
        // A null instanceId becomes an empty segment, so only the files directory itself is
        // created.
        String sessionFolderOuterDirectory = instanceId != null ? instanceId : "";
        // The mkdirs result is not checked, so a folder that already exists goes through the same
        // path.
        new File(context.getFilesDir() + File.separator + sessionFolderOuterDirectory).mkdirs();

        return new SessionFolder(context.getFilesDir().getPath(), instanceId);
    }

    /**
     * Starts from every vital-sign type and drops three values for FINGER or PPG_DEVICE; FACE
     * keeps them all.
     */
    static EnabledVitalSigns enabledVitalSignsFor(MeasurementMode measurementMode) {
        List<Integer> enabledList = VitalSignTypes.all();

        // vital sign types not available in finger mode
        if (measurementMode == MeasurementMode.FINGER) {
            // Integer.valueOf selects remove(Object), so the matching value is removed rather than
            // the element at that index.
            enabledList.remove(Integer.valueOf(64));
            enabledList.remove(Integer.valueOf(1048576));
            enabledList.remove(Integer.valueOf(2097152));
        }

        // vital sign types not available with a PPG device
        if (measurementMode == MeasurementMode.PPG_DEVICE) {
            enabledList.remove(Integer.valueOf(4));
            enabledList.remove(Integer.valueOf(1048576));
            enabledList.remove(Integer.valueOf(2097152));
        }

        return new EnabledVitalSigns(enabledList);
    }

    static native boolean is_dev_mode();

    static void validateLicense(LicenseDetails licenseDetails) {
        String licenseKeyRegex = "^[a-zA-Z0-9]{6}-[a-zA-Z0-9]{6}-[a-zA-Z0-9]{6}-[a-zA-Z0-9]{6}-[a-zA-Z0-9]{6}-[a-zA-Z0-9]{6}$";
        String licenseKey = licenseDetails.getLicenseKey();

        // The key must be six groups of six ASCII letters or digits joined by hyphens.
        if (!licenseKey.matches(licenseKeyRegex)) {
            throw new HealthMonitorException("INITIALIZATION", 7005);
        }

        String productIdRegex =
            "^[a-zA-Z0-9]{8}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{12}$";
        String productId = licenseDetails.getProductId();

        // A null or empty product ID passes; any other must be letter-or-digit groups of 8, 4, 4,
        // 4 and 12 joined by hyphens.
        if (productId != null && !productId.isEmpty() && !productId.matches(productIdRegex)) {
            throw new HealthMonitorException("INITIALIZATION", 7005);
        }
    }

    static void validateDemographic(SubjectDemographic demographic) {
        if (demographic == null) {
            return;
        }

        Double weight = demographic.getWeight();
        if (weight != null) {
            // The bounds are inclusive: 40 and 200 pass, while 39.9 and 200.1 throw 7007.
            if (weight < 40 || weight > 200) {
                throw new HealthMonitorException("INITIALIZATION", 7007);
            }
        }

        Double age = demographic.getAge();
        if (age != null) {
            // The bounds are inclusive: 18 and 110 pass, while 17.9 throws 7008.
            if (age < 18 || age > 110) {
                throw new HealthMonitorException("INITIALIZATION", 7008);
            }
        }
    }
}
