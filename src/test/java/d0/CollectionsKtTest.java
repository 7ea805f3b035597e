/*
 * Checks that CollectionsKt.listOf wraps a single element, null included, in a list equal to a
 * one-element list whose add throws UnsupportedOperationException.
 */
package d0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CollectionsKtTest {
    @Test
    public void listOfHoldsOneElementNullIncludedAndCannotChange() {
        assertEquals(Arrays.asList("rom"), CollectionsKt.listOf("rom"));
        List nul = CollectionsKt.listOf(null);
        assertEquals(Arrays.asList((Object) null), nul);
        assertThrows(UnsupportedOperationException.class, () -> nul.add("more"));
    }
}
