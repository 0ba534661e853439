package ai.velteren.sdk.api.vital_signs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class VitalSignTypesTest {

    @Test
    public void allHoldsTheTwentyTwoSingleBitFlagsInOrder() {
        List<Integer> expected = new ArrayList<>();
        for (int bit = 0; bit < 22; bit++) {
            expected.add(1 << bit);
        }
        assertEquals(expected, VitalSignTypes.all());
    }

    @Test
    public void allGivesANewModifiableListEachCall() {
        List<Integer> first = VitalSignTypes.all();
        first.remove(Integer.valueOf(64));
        List<Integer> second = VitalSignTypes.all();

        assertNotSame(first, second);
        assertEquals(21, first.size());
        assertEquals(22, second.size());
    }
}
