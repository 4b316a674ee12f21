/*
 * Context interface: combine with plus, fold over elements, and look up or remove an element by
 * key.
 */
package coroutine.context;

import kotlin.jvm.functions.Function2;

public interface CoroutineContext {

    CoroutineContext plus(CoroutineContext context);

    Object fold(Object initial, Function2 operation);

    ContextElement get(kotlin.coroutines.CoroutineContext.Key<?> key);

    CoroutineContext minusKey(kotlin.coroutines.CoroutineContext.Key<?> key);
}
