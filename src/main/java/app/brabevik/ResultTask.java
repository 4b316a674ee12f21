package app.brabevik;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.Unit;

public final class ResultTask extends Lambda implements Function0 {
    public final int kind;
    public final Function1 done;
    public final Ref.ObjectRef holder;

    public ResultTask(Lambda done, Ref.ObjectRef holder, int kind) {
        super(0);
        this.kind = kind;
        this.done = (Function1) done;
        this.holder = holder;
    }

    /** Passes the holder's current value to the callback. */
    @Override
    public final Object invoke() {
        // Both branches do the same thing, so kind does not change the result: done receives
        // holder.element and Unit.INSTANCE is returned.
        switch (kind) {
            case 0: {
                Object value = holder.element;
                done.invoke(value);
                return Unit.INSTANCE;
            }
            default: {
                Object value = holder.element;
                done.invoke(value);
                return Unit.INSTANCE;
            }
        }
    }
}
