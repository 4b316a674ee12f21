package coroutine.context;

import coroutine.context.c_2;
import coroutine.context.e_2;
import coroutine.context.f_2;

import l.p_2;

import m.g_2;
import m.h_2;

/**
 * kind 0 joins names. Any other kind merges an element into a context.
 */
public final class ContextFolder extends h_2 implements p_2 {

    // Kind 0 joins element names into one string; any other kind adds an element to a context.
    @Override
    public final Object g(Object acc, Object element) {
        switch (kind) {
            case 0:
            {
                String acc2 = (String) acc;
                ContextElement element2 = (ContextElement) element;

                g_2.e(acc2, "acc");
                g_2.e(element2, "element");
                // No separator before the first name: "A", then "A, B".
                return acc2.length() == 0 ? element2.toString() : acc2 + ", " + element2;
            }
            default:
            {
                CoroutineContext acc2 = (CoroutineContext)acc;
                ContextElement element2 = (ContextElement)element;

                CoroutineContext plus;
                g_2.e(acc2, "acc");
                g_2.e(element2, "element");
                // Any element with the same key is removed first, so the new one replaces it.
                CoroutineContext minusKey = acc2.minusKey(element2.getKey());
                EmptyCoroutineContext emptyCoroutineContext = EmptyCoroutineContext.instance;
                // If nothing else remains, the result is the element itself.
                if (minusKey != emptyCoroutineContext) {
                    e_2 jobKey = e_2.a;
                    f_2 interceptorElement = (f_2)minusKey.get(jobKey);
                    // The element under e_2.a is taken out and wrapped around the rest, so newly
                    // added elements never end up outside it.
                    if (interceptorElement == null) {
                        plus = new c_2(element2, minusKey);
                    }
                    else {
                        minusKey = minusKey.minusKey(jobKey);
                        if (minusKey == emptyCoroutineContext) {
                            plus = new c_2(interceptorElement, element2);
                        }
                        else {
                            c_2 combinedContext = new c_2(element2, minusKey);
                            plus = new c_2(interceptorElement, combinedContext);
                        }
                    }
                }
                else {
                    plus = element2;
                }
                return plus;
            }

        }
    }
    public final int kind;
    public static final ContextFolder JOIN_NAMES;
    public static final ContextFolder COLLECT_CONTEXT;

    static {
        // Both are two-argument operations (arity 2).
        ContextFolder concatenator = new ContextFolder(2, 0);
        JOIN_NAMES = concatenator;
        ContextFolder plusOperation = new ContextFolder(2, 1);
        COLLECT_CONTEXT = plusOperation;
    }

    public ContextFolder(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }
}
