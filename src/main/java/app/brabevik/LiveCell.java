/*
 * Immutable value for one labelled cell reading: equality, hashing and the text form all cover the
 * same five fields, so two cells match only when label, value, kind, q and serial all agree.
 */
package app.brabevik;

import java.util.Objects;

/** One labelled live cell value with its kind, quality and serial. */
public final class LiveCell {
    public final String label;
    public final int value;
    public final int kind;
    public final int qci;
    public final int sn;

    public LiveCell(String str, int j, int kind, int qci, int sn) {
        this.label = str;
        this.value = j;
        this.kind = kind;
        this.qci = qci;
        this.sn = sn;
    }

    public LiveCell(String str, int j, int kind, int qci, int mask, int marker) {
        // Masked form: bit 4 of mask forces kind to 4, bit 8 forces qci to Integer.MAX_VALUE, and
        // sn is always Integer.MAX_VALUE. Example: mask 12 gives kind 4 and qci MAX_VALUE whatever
        // was passed.
        this(str, j, (mask & 4) != 0 ? 4 : kind, (mask & 8) != 0 ? Integer.MAX_VALUE : qci, Integer.MAX_VALUE);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LiveCell)) {
            return false;
        }
        LiveCell gsmLiveCell = (LiveCell) obj;
        if (!Objects.equals(this.label, gsmLiveCell.label) || this.value != gsmLiveCell.value || this.kind != gsmLiveCell.kind || this.qci != gsmLiveCell.qci) {
            return false;
        }
        return this.sn == gsmLiveCell.sn;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.sn) + ViewUtilsKt.hashIntWithSeed(this.qci, ViewUtilsKt.hashIntWithSeed(this.kind, ViewUtilsKt.hashIntWithSeed(this.value, this.label.hashCode() * 31, 31), 31), 31);
    }

    @Override
    public final String toString() {
        return ViewUtilsKt.appendIntAndString(new StringBuilder("LiveCell(label=").append(this.label).append(", value=").append(this.value).append(", kind=").append(this.kind).append(", q=").append(this.qci).append(", sn="), this.sn, ")");
    }
}
