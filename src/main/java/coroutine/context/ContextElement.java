package coroutine.context;

import coroutine.context.h_2;

/**
 * An entry of a context that is itself a context, named by its key.
 */
public interface ContextElement extends CoroutineContext {
    h_2 getKey();
}
