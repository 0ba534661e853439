/*
 * Checks the battery charge against a minimum percentage, using the last ACTION_BATTERY_CHANGED
 * broadcast. One static receiver is shared by all instances and stores the newest intent in a
 * static field. Each constructor first unregisters that receiver from the given context, ignoring
 * the error when it was not registered, and then registers it again. verifyCanProcess reads the
 * level and the presence flag from the stored intent.
 */
package ai.velteren.sdk.session.prerequisites;

import ai.velteren.sdk.api.HealthMonitorException;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.annotation.NonNull;

public class SessionBatteryPrerequisite implements SessionPrerequisite {
    private static final BatteryReceiver batteryReceiver = new BatteryReceiver();
    private final int minimumPercentage;

    SessionBatteryPrerequisite(@NonNull Context context, int minimumPercentage) {
        this.minimumPercentage = minimumPercentage;

        try {
            // Unregistering first keeps the shared receiver from being registered twice on the
            // same context.
            context.unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException e) {
        }

        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private float getBatteryLevel() {
        if (BatteryReceiver.batteryIntent != null) {
            // Level times 100 is computed as an int, cast to float, then divided by scale: level
            // 45 with scale 50 gives 90.0.
            return (float) (BatteryReceiver.batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) / BatteryReceiver.batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }

        // With no broadcast stored yet the level reads as 0.
        return 0f;
    }

    private boolean isBatteryPresent() {
        if (BatteryReceiver.batteryIntent != null) {
            // A broadcast without the present extra counts as a battery being present.
            return BatteryReceiver.batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
        }

        return false;
    }

    private boolean isBatteryAboveMinimum() {
        // The comparison is inclusive, so a level equal to the minimum passes: 20.0 against 20
        // passes, 19.5 fails.
        return getBatteryLevel() >= this.minimumPercentage;
    }

    public void verifyCanProcess() throws HealthMonitorException {
        // Throws only when both conditions hold. With no broadcast received yet,
        // isBatteryPresent is false and nothing is thrown.
        if (isBatteryPresent() && !isBatteryAboveMinimum()) {
            throw new HealthMonitorException("DEVICE", 14);
        }
    }

    private static class BatteryReceiver extends BroadcastReceiver {
        /**
         * Static, so the latest broadcast is shared by every instance and every context the
         * receiver was registered with.
         */
        private static Intent batteryIntent;

        @Override
        public void onReceive(Context context, Intent intent) {
            batteryIntent = intent;
        }
    }
}
