package coroutine.context;

import coroutine.context.h_2;

import l.p_2;

/**
 * A single element that is also a whole context. fold applies the operation exactly once, with
 * this element.
 */
public abstract class AbstractContextElement implements ContextElement {
    public final h_2 key;

    @Override
    public final Object fold(Object initial, p_2 operation) {
        return operation.g(initial, this);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        return D.g_2.g(this, context);
    }

    @Override
    public ContextElement get(h_2 key) {
        return D.g_2.d(this, key);
    }

    @Override
    public CoroutineContext minusKey(h_2 key) {
        return D.g_2.f(this, key);
    }
    
    /**
     * The key identifies this element for get and minusKey.
     */
    public AbstractContextElement(h_2 key) {
        this.key = key;
    }

    @Override
    public final h_2 getKey() {
        return this.key;
    }
}
