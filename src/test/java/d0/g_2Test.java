package d0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class g_2Test {
    @Test
    public void aHoldsOneElementNullIncludedAndCannotChange() {
        assertEquals(Arrays.asList("rom"), g_2.a("rom"));
        List nul = g_2.a(null);
        assertEquals(Arrays.asList((Object) null), nul);
        assertThrows(UnsupportedOperationException.class, () -> nul.add("more"));
    }
}
