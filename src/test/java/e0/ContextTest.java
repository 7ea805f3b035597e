package e0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

import org.junit.Test;

public class ContextTest {
    private static final CoroutineContext.Key KEY = new CoroutineContext.Key() {};
    private static final CoroutineContext.Key OTHER = new CoroutineContext.Key() {};

    private static final Function2<Integer, CoroutineContext.Element, Integer> COUNT = (n, e) -> n + 1;

    @Test
    public void anElementIsFoundByItsKeyAndCombines() {
        a_2 el = new a_2(KEY) {};
        a_2 other = new a_2(OTHER) {};
        assertSame(el, el.get(KEY));
        assertNull(el.get(OTHER));
        assertSame(EmptyCoroutineContext.INSTANCE, el.minusKey(KEY));
        assertSame(el, el.minusKey(OTHER));
        assertEquals(1, (int) el.fold(0, COUNT));
        assertSame(el, el.plus(f_2.d));
        CoroutineContext both = el.plus(other);
        assertSame(el, both.get(KEY));
        assertSame(other, both.get(OTHER));
    }

    @Test
    public void aKeyAcceptsItselfAndItsBaseKeyAndCastsThroughSafeCast() {
        b_2 key = new b_2(KEY, e -> e instanceof a_2 ? e : null) {};
        b_2 sub = new b_2(key, e -> null) {};
        assertTrue(key.a(key));
        assertTrue(key.a(KEY));
        assertTrue(sub.a(KEY));
        assertFalse(sub.a(key));
        assertFalse(key.a(OTHER));
        a_2 el = new a_2(KEY) {};
        assertSame(el, key.b(el));
        assertNull(sub.b(el));
    }

    @Test
    public void theEmptyContextHoldsNothing() throws Exception {
        a_2 el = new a_2(KEY) {};
        assertEquals(7, (int) f_2.d.fold(7, COUNT));
        assertNull(f_2.d.get(KEY));
        assertSame(f_2.d, f_2.d.minusKey(KEY));
        assertSame(el, f_2.d.plus(el));
        assertEquals(0, f_2.d.hashCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(f_2.d);
        }
        assertSame(f_2.d, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
    }
}
