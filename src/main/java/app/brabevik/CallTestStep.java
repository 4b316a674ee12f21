/*
 * A Kotlin no-argument function whose mode picks one attach/detach or call-test step to announce:
 * it logs a note on the owning CellMonitor, then passes a short status line to statusSink. Modes 0
 * and 1 report airplane mode on and off; every other mode reports hanging up.
 */
package app.brabevik;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class CallTestStep extends Lambda implements Function0 {
    public final int mode;
    public final CellMonitor owner;
    public final Function1 statusSink;

    /**
     * statusSink is cast to Function1 here, so a lambda that does not implement it fails at
     * construction.
     */
    public CallTestStep(CellMonitor cellMonitor, Lambda statusSink, int mode) {
        super(0);
        this.mode = mode;
        this.owner = cellMonitor;
        this.statusSink = (Function1) statusSink;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.owner.logNote("Attach/Detach test: airplane mode ON (Detach)");
                this.statusSink.invoke("Airplane mode ON...");
                return Unit.INSTANCE;
            case 1:
                this.owner.logNote("Attach/Detach test: airplane mode OFF (Attach)");
                this.statusSink.invoke("Airplane mode OFF, re-attaching...");
                return Unit.INSTANCE;
            default:
                this.owner.logNote("Call test: hanging up");
                this.statusSink.invoke("Hanging up...");
                return Unit.INSTANCE;
        }
    }
}
