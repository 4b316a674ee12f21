package coroutine.context;

import coroutine.context.h_2;

import l.p_2;

/**
 * Elements are looked up, removed and combined by their key.
 */
public interface CoroutineContext {

    CoroutineContext plus(CoroutineContext context);

    Object fold(Object initial, p_2 operation);

    ContextElement get(h_2 key);

    CoroutineContext minusKey(h_2 key);
}
