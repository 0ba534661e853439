// Stands in for the parts of a device that Robolectric lacks and every session needs: a clock
// that moves along with real time (Robolectric's stands still until told, so delayed posts such
// as timeouts would never fire), the platform's "AndroidCAStore" key store of system CAs, and the
// battery (Robolectric's reports nothing): its level in percent from the system property
// "battery" (default 100), discharging.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBatteryManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.Date;
import java.util.Enumeration;

public class DeviceHost implements AutoCloseable {
    /** The current a discharging battery gives, in microamperes. */
    private static final int DISCHARGE_MICROAMPERES = -300000;
    private final Thread clock = new Thread(this::moveClock, "host_clock");

    public DeviceHost() {
        if (Security.getProvider("AndroidCAStoreHost") == null)
            Security.addProvider(new Provider("AndroidCAStoreHost", "1", "System CA certificates") {{
                put("KeyStore.AndroidCAStore", SystemCAStore.class.getName());
            }});
        clock.setDaemon(true);
        clock.start();
        battery(Integer.getInteger("battery", 100));
    }

    /** Sets the battery's level in percent, discharging. */
    public static void battery(int level) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBatteryManager battery = shadowOf(app.getSystemService(BatteryManager.class));
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, DISCHARGE_MICROAMPERES);
        battery.setIsCharging(false);
        // Only level, scale and present are sent; a device's battery broadcast also carries
        // status, plug type, health, voltage and temperature, so readers of those get their
        // defaults here.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PRESENT, true));
    }

    private void moveClock() {
        long last = System.nanoTime();
        while (true) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
            last = now;
        }
    }

    @Override
    public void close() {
        clock.interrupt();
    }

    /**
     * The system CAs, read-only: here the Java runtime's trusted certificates.
     */
    public static class SystemCAStore extends KeyStoreSpi {
        private KeyStore certificates;

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            // Both arguments are ignored and the Java runtime's cacerts file is read instead;
            // Android's AndroidCAStore holds the CA certificates installed on the device.
            try (InputStream in = new FileInputStream(System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts")) {
                certificates = KeyStore.getInstance(KeyStore.getDefaultType());
                certificates.load(in, null);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                return certificates.aliases();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try {
                return certificates.getCertificate(alias);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return engineGetCertificate(alias) != null;
        }

        @Override
        public int engineSize() {
            try {
                return certificates.size();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            try {
                return certificates.getCertificateAlias(cert);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Every write throws here, so code that adds or removes CA entries in this store
            // cannot be exercised.
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("read-only");
        }
    }
}
