package app.brabevik;

public final class ResultTask extends m.h_2 implements l.a_2 {
    public final int kind;
    public final l.l_2 done;
    public final m.m_2 holder;

    public ResultTask(m.h_2 done, m.m_2 holder, int kind) {
        super(0);
        this.kind = kind;
        this.done = (l.l_2) done;
        this.holder = holder;
    }

    /** Passes the holder's current value to the callback. */
    @Override
    public final Object e() {
        // Both branches do the same thing, so kind does not change the result: done receives
        // holder.b and b.h_2.c is returned.
        switch (kind) {
            case 0: {
                Object value = holder.b;
                done.c(value);
                return b.h_2.c;
            }
            default: {
                Object value = holder.b;
                done.c(value);
                return b.h_2.c;
            }
        }
    }
}
