/*
 * Defines a coroutine context key that can be derived from a base key: isSubKey matches the key
 * itself or its root base key, and tryCast hands an element to the supplied function.
 */
package e0;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

public abstract class AbstractCoroutineContextKey implements CoroutineContext.Key {
    private final Function1 safeCast;
    private final CoroutineContext.Key topmostKey;

    public AbstractCoroutineContextKey(CoroutineContext.Key baseKey, Function1 safeCast) {
        this.safeCast = safeCast;
        // A key built on another such key shares that key's base key.
        topmostKey = baseKey instanceof AbstractCoroutineContextKey
                ? ((AbstractCoroutineContextKey) baseKey).topmostKey : baseKey;
    }

    public final boolean isSubKey(CoroutineContext.Key key) {
        // A chain of derived keys all match the same root key.
        return key == this || topmostKey == key;
    }

    public final CoroutineContext.Element tryCast(CoroutineContext.Element element) {
        // A null result passes through the cast unchanged.
        return (CoroutineContext.Element) safeCast.invoke(element);
    }
}
