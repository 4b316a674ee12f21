package app.brabevik;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * The text of one carrier in the one-line ReselectionLadder.summary: its EARFCN and reselection
 * priority, e.g. "1300(p5)", or "1300(p-)" when the priority was not given.
 */
public final class LadderFormat extends Lambda implements Function1 {
    public static final LadderFormat CARRIER = new LadderFormat();

    public LadderFormat() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        LadderEntry entry = (LadderEntry) obj;
        return entry.earfcn + "(p" + (entry.priority < 0 ? "-" : String.valueOf(entry.priority)) + ")";
    }
}
