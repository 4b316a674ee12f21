/*
 * An immutable record of one serving-cell reading taken at timeMillis, with its neighbor list,
 * rank and cell id, shaped like a Kotlin data class. equals and hashCode use all eleven fields, so
 * two records are equal only when every field matches, neighbor lists compared by their own
 * equals.
 */
package app.brabevik;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class PendingPing {
    public final long timeMillis;
    public final int pci;
    public final int earfcn;
    public final int tac;
    public final int sinr;
    public final int generation;
    public final int band;
    public final int channel;
    public final List<VisibleCell> neighbors;
    public final int rank;
    public final String cellId;

    /**
     * neighbors and cellId are rejected when null; the numbers are stored as given, with no range
     * checks.
     */
    public PendingPing(long timeMillis, int pci, int earfcn, int tac, int sinr, int generation, int band,
                int channel, List<VisibleCell> neighbors, int rank, String cellId) {
        Intrinsics.checkNotNullParameter(neighbors, "neigh");
        Intrinsics.checkNotNullParameter(cellId, "");
        this.timeMillis = timeMillis;
        this.pci = pci;
        this.earfcn = earfcn;
        this.tac = tac;
        this.sinr = sinr;
        this.generation = generation;
        this.band = band;
        this.channel = channel;
        this.neighbors = neighbors;
        this.rank = rank;
        this.cellId = cellId;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof PendingPing)) return false;
        PendingPing other = (PendingPing) object;
        if (this.timeMillis != other.timeMillis) return false;
        if (this.pci != other.pci) return false;
        if (this.earfcn != other.earfcn) return false;
        if (this.tac != other.tac) return false;
        if (this.sinr != other.sinr) return false;
        if (this.generation != other.generation) return false;
        if (this.band != other.band) return false;
        if (this.channel != other.channel) return false;
        if (!Intrinsics.areEqual(this.neighbors, other.neighbors)) return false;
        if (this.rank != other.rank) return false;
        return Intrinsics.areEqual(this.cellId, other.cellId);
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order, the ints through ViewUtilsKt.hashIntWithSeed with
        // 31, neighbors added and multiplied inline, and cellId added last with no final multiply.
        int result = Long.hashCode(this.timeMillis) * 31;
        result = ViewUtilsKt.hashIntWithSeed(this.pci, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(this.earfcn, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(this.tac, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(this.sinr, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(this.generation, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(this.band, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(this.channel, result, 31);
        result = (this.neighbors.hashCode() + result) * 31;
        result = ViewUtilsKt.hashIntWithSeed(this.rank, result, 31);
        return this.cellId.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Pend(t=" + this.timeMillis + "" + this.pci + "" + this.earfcn + "" + this.tac + ", sinr=" + this.sinr + ", gen=" + this.generation + ", band=" + this.band + "" + this.channel + ", neigh=" + this.neighbors + "" + this.rank + "" + this.cellId + ")";
    }
}
