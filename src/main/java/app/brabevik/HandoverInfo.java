/*
 * Holds one handover: when it happened (timeMs), the cell it left (from), the cell it reached (to)
 * and an optional map mark. Two instances are equal only when all four fields are equal, and
 * hashCode mixes the same four fields.
 */
package app.brabevik;

public final class HandoverInfo {

    public final CellKey from;
    public final MapMark mark;
    public final long timeMs;
    public final CellKey to;

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HandoverInfo)) {
            return false;
        }
        HandoverInfo handoverinfo = (HandoverInfo) other;
        if (this.timeMs != handoverinfo.timeMs || !kotlin.jvm.internal.Intrinsics.areEqual(this.from, handoverinfo.from) || !kotlin.jvm.internal.Intrinsics.areEqual(this.to, handoverinfo.to) || !kotlin.jvm.internal.Intrinsics.areEqual(this.mark, handoverinfo.mark)) {
            return false;
        }
        return true;
    }

    /**
     * from and to must be non-null, since their hashCode is called directly; a null mark adds 0
     * instead.
     */
    public int hashCode() {
        return (((((Long.hashCode(this.timeMs) * 31) + this.from.hashCode()) * 31) + this.to.hashCode()) * 31) + (this.mark == null ? 0 : this.mark.hashCode());
    }

    public String toString() {
        return "HoInfo(timeMs=" + this.timeMs + ", from=" + this.from + ", to=" + this.to + ", mark=" + this.mark + ")";
    }

    public HandoverInfo(long timeMs, CellKey from, CellKey to, MapMark mark) {
        this.timeMs = timeMs;
        this.from = from;
        this.to = to;
        this.mark = mark;
    }
}
