/*
 * Assembles the session checks into one CompositePrerequisite. The battery check always comes
 * first and uses the given minimum, or 20 when it is null. The power-mode check follows unless
 * ignorePowerMode is true, so a low battery is reported before power save.
 */
package ai.velteren.sdk.session.prerequisites;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class SessionPrerequisitesFactory {
    public static final int DEFAULT_MINIMUM_BATTERY_PERCENTAGE = 20;

    @NonNull
    public static SessionPrerequisite create(@NonNull Context context, @Nullable Integer minimumPercentage, boolean ignorePowerMode) {
        List<SessionPrerequisite> prerequisites = new ArrayList<>();
        prerequisites.add(new SessionBatteryPrerequisite(context, minimumPercentage != null ? minimumPercentage : DEFAULT_MINIMUM_BATTERY_PERCENTAGE));

        if (!ignorePowerMode) {
            prerequisites.add(new SessionPowerModePrerequisite(context));
        }

        return new CompositePrerequisite(prerequisites);
    }
}
