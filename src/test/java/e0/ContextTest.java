/*
 * Exercises e0's coroutine-context types against Kotlin's CoroutineContext interface: an element
 * acts as a one-entry context under its own key, a key can accept a base key and cast elements,
 * and the empty context holds nothing and deserializes as the same instance.
 */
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
import kotlin.jvm.functions.Function2;

import org.junit.Test;

public class ContextTest {
    /**
     * Each anonymous Key keeps Object's identity equality, so KEY and OTHER never match each
     * other.
     */
    private static final CoroutineContext.Key KEY = new CoroutineContext.Key() {};
    private static final CoroutineContext.Key OTHER = new CoroutineContext.Key() {};

    /**
     * Adds one per element visited, so fold(0, COUNT) yields the number of elements.
     */
    private static final Function2<Integer, CoroutineContext.Element, Integer> COUNT = (n, e) -> n + 1;

    @Test
    public void anElementIsFoundByItsKeyAndCombines() {
        AbstractCoroutineContextElement el = new AbstractCoroutineContextElement(KEY) {};
        AbstractCoroutineContextElement other = new AbstractCoroutineContextElement(OTHER) {};
        assertSame(el, el.get(KEY));
        assertNull(el.get(OTHER));
        // Removing its own key yields Kotlin's own empty context, while adding e0's empty context
        // below returns the element itself.
        assertSame(kotlin.coroutines.EmptyCoroutineContext.INSTANCE, el.minusKey(KEY));
        assertSame(el, el.minusKey(OTHER));
        assertEquals(1, (int) el.fold(0, COUNT));
        assertSame(el, el.plus(EmptyCoroutineContext.INSTANCE));
        CoroutineContext both = el.plus(other);
        assertSame(el, both.get(KEY));
        assertSame(other, both.get(OTHER));
    }

    @Test
    public void aKeyAcceptsItselfAndItsBaseKeyAndCastsThroughSafeCast() {
        AbstractCoroutineContextKey key = new AbstractCoroutineContextKey(KEY,
                e -> e instanceof AbstractCoroutineContextElement ? e : null) {};
        // sub is built on key, yet the asserts below require it to accept KEY and reject key.
        AbstractCoroutineContextKey sub = new AbstractCoroutineContextKey(key, e -> null) {};
        assertTrue(key.isSubKey(key));
        assertTrue(key.isSubKey(KEY));
        assertTrue(sub.isSubKey(KEY));
        assertFalse(sub.isSubKey(key));
        assertFalse(key.isSubKey(OTHER));
        AbstractCoroutineContextElement el = new AbstractCoroutineContextElement(KEY) {};
        assertSame(el, key.tryCast(el));
        // Each key casts with its own function: key's returns the element, sub's always gives
        // null.
        assertNull(sub.tryCast(el));
    }

    @Test
    public void theEmptyContextHoldsNothing() throws Exception {
        EmptyCoroutineContext empty = EmptyCoroutineContext.INSTANCE;
        AbstractCoroutineContextElement el = new AbstractCoroutineContextElement(KEY) {};
        assertEquals(7, (int) empty.fold(7, COUNT));
        assertNull(empty.get(KEY));
        assertSame(empty, empty.minusKey(KEY));
        assertSame(el, empty.plus(el));
        // The empty context hashes to 0, and a serialize-deserialize round trip must give back
        // INSTANCE itself.
        assertEquals(0, empty.hashCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(empty);
        }
        assertSame(empty, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
    }
}
