/*
 * A function object whose kind picks the value to extract. Kinds 0 to 2 return a LiveCell's value,
 * kind 3 scales a Sample2's rsrp, and every other kind, including RSRQ's 4, scales its sinr.
 */
package app.brabevik;

/**
 * kind selects what invoke returns. The constants all use arity 1.
 */
public final class SignalMetric extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final SignalMetric CELL_ID = new SignalMetric(1, 0);
    public static final SignalMetric FREQ = new SignalMetric(1, 1);
    public static final SignalMetric BAND = new SignalMetric(1, 2);
    public static final SignalMetric RSRP = new SignalMetric(1, 3);
    public static final SignalMetric RSRQ = new SignalMetric(1, 4);
    public final int kind;

    public SignalMetric(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: { LiveCell p = (LiveCell) obj; return p.value;}
            case 1: { LiveCell p2 = (LiveCell) obj; return p2.value;}
            case 2: { LiveCell p3 = (LiveCell) obj; return p3.value;}
            // Integer.MAX_VALUE marks a missing reading and maps to null. Otherwise rsrp is
            // shifted and scaled, so -90 becomes 0.5 and -140 becomes 0.
            case 3: { Sample2 s = (Sample2) obj; return s.rsrp == Integer.MAX_VALUE ? null : Double.valueOf(((double) (s.rsrp + 140)) / 100.0d);}
            // SINR is scaled as (sinr + 10) / 40, so 10 becomes 0.5 and 30 becomes 1.0.
            default: { Sample2 s2 = (Sample2) obj; return s2.sinr == Integer.MAX_VALUE ? null : Double.valueOf(((double) (s2.sinr + 10)) / 40.0d);}
        }
    }
}
