/*
 * Gives a subclass a working coroutine context element from a key alone: get, fold, minusKey and
 * plus all run through the Element interface's DefaultImpls, which treat this element as a context
 * holding just itself.
 */
package e0;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * Keeps the key given at construction; every other operation is passed to static helpers with this
 * element.
 */
public abstract class AbstractCoroutineContextElement implements CoroutineContext.Element {
    /**
     * Fixed at construction; the default get and minusKey match requested keys against the key
     * this element reports.
     */
    private final CoroutineContext.Key key;

    public AbstractCoroutineContextElement(CoroutineContext.Key key) {
        this.key = key;
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public CoroutineContext.Key getKey() {
        return key;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    /**
     * The combined context is built by the default plus, so its shape depends on what the other
     * context already holds.
     */
    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }
}
