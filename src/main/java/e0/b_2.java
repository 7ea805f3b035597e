package e0;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

public abstract class b_2 implements CoroutineContext.Key {
    private final Function1 a_4;
    private final CoroutineContext.Key b;

    public b_2(CoroutineContext.Key baseKey, Function1 safeCast) {
        a_4 = safeCast;
        // A key built on another such key shares that key's base key.
        b = baseKey instanceof b_2 ? ((b_2) baseKey).b : baseKey;
    }

    public final boolean a(CoroutineContext.Key key) {
        // True for this key itself or for the shared base key.
        return key == this || b == key;
    }

    /**
     * The cast is carried out by the safeCast object given to the constructor.
     */
    public final CoroutineContext.Element b(CoroutineContext.Element element) {
        return (CoroutineContext.Element) a_4.invoke(element);
    }
}
