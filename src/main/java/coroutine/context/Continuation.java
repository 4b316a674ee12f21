/*
 * Callback interface that exposes its coroutine context and takes a result through resumeWith.
 */
package coroutine.context;

public interface Continuation {
    CoroutineContext getContext();
    void resumeWith(Object result);
}
