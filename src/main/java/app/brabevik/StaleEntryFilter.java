/*
 * Predicate over map entries whose values are timestamps, checked against the now fixed at
 * construction.
 */
package app.brabevik;

import java.util.Map;

public final class StaleEntryFilter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final long now;

    public StaleEntryFilter(long now) {
        super(1);
        this.now = now;
    }

    @Override
    public final Object invoke(Object arg) {
        // Example with now 1000000: a value of 399999 gives a difference of 600001 and is stale,
        // while 400000 gives exactly 600000 and is kept.
        Map.Entry it = (Map.Entry) arg;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(it, "it");
        Object value = it.getValue();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, "<get-value>(...)");
        // stale when older than 10 minutes
        return this.now - ((Number) value).longValue() > 600000L;
    }
}
