package app.brabevik;

import java.util.Map;

public final class StaleEntryFilter extends m.h_2 implements l.l_2 {
    public final long now;

    public StaleEntryFilter(long now) {
        super(1);
        this.now = now;
    }

    /**
     * The value is read as a millisecond timestamp; an entry exactly 600000 ms old is kept, not
     * stale.
     */
    @Override
    public final Object c(Object arg) {
        Map.Entry it = (Map.Entry) arg;
        m.g_2.e(it, "it");
        Object value = it.getValue();
        m.g_2.d(value, "<get-value>(...)");
        // stale when older than 10 minutes
        return this.now - ((Number) value).longValue() > 600000L;
    }
}
