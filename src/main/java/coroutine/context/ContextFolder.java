/*
 * Two shared fold operations over coroutine context elements, chosen by kind. JOIN_NAMES builds a
 * comma-separated description, and COLLECT_CONTEXT merges an element into an accumulated context.
 * Both take the result so far and one element, the shape fold expects for its operation.
 */
package coroutine.context;

import kotlin.coroutines.CombinedContext;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ContextFolder extends Lambda implements Function2 {

    // Kind 0 joins element names into one string; any other kind adds an element to a context.
    @Override
    public final Object invoke(Object acc, Object element) {
        switch (kind) {
            case 0:
            {
                String acc2 = (String) acc;
                Element element2 = (Element) element;

                Intrinsics.checkNotNullParameter(acc2, "acc");
                Intrinsics.checkNotNullParameter(element2, "element");
                // Example: acc "" and element A give "A"; then acc "A" and element B give "A, B".
                return acc2.length() == 0 ? element2.toString() : acc2 + ", " + element2;
            }
            default:
            {
                kotlin.coroutines.CoroutineContext acc2 = (kotlin.coroutines.CoroutineContext)acc;
                Element element2 = (Element)element;

                kotlin.coroutines.CoroutineContext plus;
                Intrinsics.checkNotNullParameter(acc2, "acc");
                Intrinsics.checkNotNullParameter(element2, "element");
                // Dropping any element under the same key first makes the added element replace an
                // older one instead of sitting beside it.
                kotlin.coroutines.CoroutineContext minusKey = acc2.minusKey(element2.getKey());
                kotlin.coroutines.EmptyCoroutineContext emptyCoroutineContext = kotlin.coroutines.EmptyCoroutineContext.INSTANCE;
                if (minusKey != emptyCoroutineContext) {
                    ContinuationInterceptor.Key interceptorKey = ContinuationInterceptor.Key;
                    ContinuationInterceptor interceptorElement = (ContinuationInterceptor)minusKey.get(interceptorKey);
                    // The element under ContinuationInterceptor.Key is taken out and wrapped
                    // around the rest, so newly added elements never end up outside it.
                    if (interceptorElement == null) {
                        plus = new CombinedContext(minusKey, element2);
                    }
                    else {
                        minusKey = minusKey.minusKey(interceptorKey);
                        if (minusKey == emptyCoroutineContext) {
                            // Example: acc holding only an interceptor D, adding N, gives
                            // CombinedContext(N, D).
                            plus = new CombinedContext(element2, interceptorElement);
                        }
                        else {
                            // Example: acc [J, D] with D the interceptor, adding N, gives
                            // CombinedContext(CombinedContext(J, N), D).
                            CombinedContext combinedContext = new CombinedContext(minusKey, element2);
                            plus = new CombinedContext(combinedContext, interceptorElement);
                        }
                    }
                }
                else {
                    // Nothing else was left, so the element alone is the new context.
                    plus = element2;
                }
                return plus;
            }

        }
    }
    /**
     * 0 selects name joining; any other value selects context merging.
     */
    public final int kind;
    public static final ContextFolder JOIN_NAMES;
    public static final ContextFolder COLLECT_CONTEXT;

    static {
        ContextFolder concatenator = new ContextFolder(2, 0);
        JOIN_NAMES = concatenator;
        ContextFolder plusOperation = new ContextFolder(2, 1);
        COLLECT_CONTEXT = plusOperation;
    }

    /**
     * arity goes to Lambda and is 2 for both shared instances, matching Function2.
     */
    public ContextFolder(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }
}
