/*
 * Holds a cell identity made of a type code, an mcc string, an mnc value and a rat code, built
 * through one of three constructors that differ in parameter order and mnc type.
 */
package app.brabevik;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class CellId {
    public final int cellType;
    public final String mcc;
    /**
     * Typed as Serializable so it can hold a byte array (first constructor) or a String (the other
     * two).
     */
    public final Serializable mnc;
    public final int rat;

    public CellId(byte[] data, int cellType, String mcc, int rat) {
        this.mnc = data;
        this.cellType = cellType;
        this.mcc = mcc;
        this.rat = rat;
    }

    public CellId(String mcc, int cellType, int rat, String mnc) {
        this.mcc = mcc;
        this.cellType = cellType;
        this.rat = rat;
        this.mnc = mnc;
    }

    public CellId(int cellType, String mcc, String mnc, int rat) {
        Intrinsics.checkNotNullParameter(mcc, "mcc");
        Intrinsics.checkNotNullParameter(mnc, "mnc");
        this.cellType = cellType;
        this.mcc = mcc;
        this.mnc = mnc;
        this.rat = rat;
    }
}
