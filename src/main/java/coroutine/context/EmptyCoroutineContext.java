package coroutine.context;

import java.io.Serializable;

import coroutine.context.h_2;

import l.p_2;

import m.g_2;

/**
 * Use only the shared instance; callers compare against it with ==. plus returns the other
 * context, minusKey returns this, and fold returns initial unchanged.
 */
public final class EmptyCoroutineContext implements CoroutineContext, Serializable {

    public static final EmptyCoroutineContext instance = new EmptyCoroutineContext();

    @Override
    public final Object fold(Object initial, p_2 operation) {
        return initial;
    }

    @Override
    public final ContextElement get(h_2 key) {
        g_2.e(key, "key");
        return null;
    }

    @Override
    public final CoroutineContext minusKey(h_2 key) {
        g_2.e(key, "key");
        return this;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        g_2.e(context, "context");
        return context;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }

    @Override
    public final int hashCode() {
        // Constant, since the only instance in use is the shared one.
        return 0;
    }
}
