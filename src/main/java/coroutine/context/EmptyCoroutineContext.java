/*
 * Empty context singleton. fold returns the initial value untouched, get finds nothing, minusKey
 * returns the context itself and plus returns the other context, so it is the identity for
 * combining.
 */
package coroutine.context;

import java.io.Serializable;

import kotlin.coroutines.CoroutineContext.Key;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {

    public static final EmptyCoroutineContext instance = new EmptyCoroutineContext();

    /**
     * Deserialization yields the shared instance rather than a second empty context.
     */
    private Object readResolve() {
        return instance;
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        return initial;
    }

    @Override
    public final ContextElement get(Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return null;
    }

    @Override
    public final CoroutineContext minusKey(Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return context;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }

    @Override
    public final int hashCode() {
        // A constant hash, since the one shared instance stands for every empty context.
        return 0;
    }
}
