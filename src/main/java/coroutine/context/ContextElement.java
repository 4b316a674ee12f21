/*
 * Context element interface that re-declares getKey for this package.
 */
package coroutine.context;

import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;

public interface ContextElement extends Element {
    Key getKey();
}
