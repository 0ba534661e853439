package ai.velteren.sdk.api.vital_signs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ai.velteren.sdk.api.vital_signs.vitals.VitalSignPulseRate;
import ai.velteren.sdk.api.vital_signs.vitals.VitalSignRespirationRate;

import org.junit.Test;

import java.util.Arrays;

public class VitalSignsResultsTest {
    private final VitalSign pulseRate = new VitalSignPulseRate(72);
    private final VitalSign respirationRate = new VitalSignRespirationRate(15);
    private final VitalSignsResults results = new VitalSignsResults(Arrays.asList(pulseRate, respirationRate));

    @Test
    public void getResultReturnsTheResultOfThatType() {
        assertSame(respirationRate, results.getResult(2));
    }

    @Test
    public void getResultOfAnAbsentTypeIsNull() {
        assertNull(results.getResult(4));
    }
}
