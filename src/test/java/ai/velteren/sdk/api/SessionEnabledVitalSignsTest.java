/*
 * Checks that SessionEnabledVitalSigns treats a vital-sign type as enabled only when all three of
 * its EnabledVitalSigns masks have that bit. For example, 2 is absent from the first mask, 1|4|8 =
 * 13, so isEnabled(2) is false even though the other two masks contain it.
 */
package ai.velteren.sdk.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.velteren.sdk.session.EnabledVitalSigns;

import org.junit.Test;

public class SessionEnabledVitalSignsTest {
    // Pulse rate (1) is in every mask; respiration rate (2), oxygen saturation (4) and SDNN (8)
    // each miss from one of them.
    private final SessionEnabledVitalSigns enabled = new SessionEnabledVitalSigns(
            new EnabledVitalSigns(1 | 4 | 8),
            new EnabledVitalSigns(1 | 2 | 8),
            new EnabledVitalSigns(1 | 2 | 4));

    @Test
    public void typeInAllThreeMasksIsEnabled() {
        assertTrue(enabled.isEnabled(1));
    }

    @Test
    public void typeMissingFromAnyOneMaskIsNotEnabled() {
        assertFalse(enabled.isEnabled(2));
        assertFalse(enabled.isEnabled(4));
        assertFalse(enabled.isEnabled(8));
    }
}
