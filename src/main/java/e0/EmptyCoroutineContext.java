package e0;

import java.io.Serializable;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/** The empty context: it holds no elements. */
public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    /**
     * The one shared instance; the private constructor allows no others.
     */
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    private EmptyCoroutineContext() {}

    private Object readResolve() {
        // Deserializing gives back the shared instance.
        return INSTANCE;
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        // With no elements, fold returns initial unchanged.
        return initial;
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return null;
    }

    @Override
    public int hashCode() {
        // Every empty context hashes to 0.
        return 0;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        // There is nothing to remove, so the context itself is returned.
        return this;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        // Adding to the empty context gives the other context.
        return context;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }
}
