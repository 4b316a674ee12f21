/*
 * Holds one cell record as 26 final fields: seven strings, three doubles and sixteen ints. Values
 * enter only through the two constructors. The masking constructor rewrites chosen int fields to
 * Integer.MAX_VALUE and then delegates to the full constructor, which stores everything unchanged.
 * withLegNb builds a copy that differs only in legNb. equals compares all 26 fields in declaration
 * order, hashCode folds the same fields in the same order, and toString prints each of them in
 * that order too.
 */
package app.brabevik;

import kotlin.jvm.internal.Intrinsics;

/**
 * یک رکورد سلولی.
 */
public final class CellRecord {

    public final String tech;
    public final int pci;
    public final int arfcn;
    public final String band;
    public final int tac;
    /**
     * Filled from the constructor parameter ci, and printed under the label ci= by toString.
     */
    public final String cellId;
    public final int rsrp;
    public final int rsrq;
    public final int sinr;
    public final int rssi;
    public final String mcc;
    public final String mnc;
    public final double bw;
    public final String duplex;
    public final double dlMhz;
    public final double ulMhz;
    /**
     * ta and the eight int fields after it, up to ber, are the ones the masking constructor can
     * force to Integer.MAX_VALUE, so that value may appear in any of them.
     */
    public final int ta;
    public final int cqi;
    public final int lac;
    public final int psc;
    public final int uarfcn;
    public final int bsic;
    public final int arfcn2g;
    public final int rawDbm;
    public final int ber;
    /**
     * Empty when the record is built through the masking constructor; withLegNb is the way to get
     * a record with another value here.
     */
    public final String legNb;

    /**
     * Example: mask 0x30000 sets bits 0x10000 and 0x20000, so ta and cqi become Integer.MAX_VALUE
     * while lac through ber keep the values passed in. Bits below 0x10000 or above 0x1000000 have
     * no effect, and mask 0 passes all nine through.
     */
    public CellRecord(String tech, int pci, int arfcn, String band, int tac, String ci,
                      int rsrp, int rsrq, int sinr, int rssi, String mcc, String mnc,
                      double bw, String duplex, double dlMhz, double ulMhz, int ta, int cqi,
                      int lac, int psc, int uarfcn, int bsic, int arfcn2g, int rawDbm, int ber,
                      int mask) {
        // Each set bit from 0x10000 up replaces ta..ber with Integer.MAX_VALUE; legNb is always empty.
        this(tech, pci, arfcn, band, tac, ci,
                rsrp, rsrq, sinr, rssi, mcc, mnc,
                bw, duplex, dlMhz, ulMhz,
                (mask & 0x10000) != 0 ? Integer.MAX_VALUE : ta,
                (mask & 0x20000) != 0 ? Integer.MAX_VALUE : cqi,
                (mask & 0x40000) != 0 ? Integer.MAX_VALUE : lac,
                (mask & 0x80000) != 0 ? Integer.MAX_VALUE : psc,
                (mask & 0x100000) != 0 ? Integer.MAX_VALUE : uarfcn,
                (mask & 0x200000) != 0 ? Integer.MAX_VALUE : bsic,
                (mask & 0x400000) != 0 ? Integer.MAX_VALUE : arfcn2g,
                (mask & 0x800000) != 0 ? Integer.MAX_VALUE : rawDbm,
                (mask & 0x1000000) != 0 ? Integer.MAX_VALUE : ber, "");
    }

    /**
     * Stores each argument as given, with no checks or conversions; the masking constructor also
     * ends up here.
     */
    public CellRecord(String tech, int pci, int arfcn, String band, int tac, String ci,
                      int rsrp, int rsrq, int sinr, int rssi, String mcc, String mnc,
                      double bw, String duplex, double dlMhz, double ulMhz, int ta, int cqi,
                      int lac, int psc, int uarfcn, int bsic, int arfcn2g, int rawDbm, int ber,
                      String legNb) {
        this.tech = tech;
        this.pci = pci;
        this.arfcn = arfcn;
        this.band = band;
        this.tac = tac;
        this.cellId = ci;
        this.rsrp = rsrp;
        this.rsrq = rsrq;
        this.sinr = sinr;
        this.rssi = rssi;
        this.mcc = mcc;
        this.mnc = mnc;
        this.bw = bw;
        this.duplex = duplex;
        this.dlMhz = dlMhz;
        this.ulMhz = ulMhz;
        this.ta = ta;
        this.cqi = cqi;
        this.lac = lac;
        this.psc = psc;
        this.uarfcn = uarfcn;
        this.bsic = bsic;
        this.arfcn2g = arfcn2g;
        this.rawDbm = rawDbm;
        this.ber = ber;
        this.legNb = legNb;
    }

    /** نسخه‌ای از رکورد با legNb داده‌شده. */
    public static CellRecord withLegNb(CellRecord r, String legNb) {
        // Goes through the full constructor rather than the masking one, so any Integer.MAX_VALUE
        // already in ta..ber is carried over as is and only legNb differs from r.
        return new CellRecord(r.tech, r.pci, r.arfcn, r.band, r.tac, r.cellId,
                r.rsrp, r.rsrq, r.sinr, r.rssi, r.mcc, r.mnc,
                r.bw, r.duplex, r.dlMhz, r.ulMhz, r.ta, r.cqi,
                r.lac, r.psc, r.uarfcn, r.bsic, r.arfcn2g, r.rawDbm, r.ber, legNb);
    }

    @Override
    public final boolean equals(Object o) {
        // The same reference counts as equal without comparing any fields.
        if (this == o) {
            return true;
        }
        // This check also rejects null, and because the class is final no subclass can make the
        // comparison asymmetric.
        if (!(o instanceof CellRecord)) {
            return false;
        }
        CellRecord other = (CellRecord) o;
        // Intrinsics.areEqual compares the strings null-safely: two nulls are equal, while null
        // and non-null are not.
        if (!Intrinsics.areEqual(tech, other.tech)) {
            return false;
        }
        if (pci != other.pci) {
            return false;
        }
        if (arfcn != other.arfcn) {
            return false;
        }
        if (!Intrinsics.areEqual(band, other.band)) {
            return false;
        }
        if (tac != other.tac) {
            return false;
        }
        if (!Intrinsics.areEqual(cellId, other.cellId)) {
            return false;
        }
        if (rsrp != other.rsrp) {
            return false;
        }
        if (rsrq != other.rsrq) {
            return false;
        }
        if (sinr != other.sinr) {
            return false;
        }
        if (rssi != other.rssi) {
            return false;
        }
        if (!Intrinsics.areEqual(mcc, other.mcc)) {
            return false;
        }
        if (!Intrinsics.areEqual(mnc, other.mnc)) {
            return false;
        }
        // Double.compare is used rather than != so that NaN equals NaN and 0.0 differs from -0.0
        // for bw, dlMhz and ulMhz.
        if (Double.compare(bw, other.bw) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(duplex, other.duplex)) {
            return false;
        }
        if (Double.compare(dlMhz, other.dlMhz) != 0) {
            return false;
        }
        if (Double.compare(ulMhz, other.ulMhz) != 0) {
            return false;
        }
        if (ta != other.ta) {
            return false;
        }
        if (cqi != other.cqi) {
            return false;
        }
        if (lac != other.lac) {
            return false;
        }
        if (psc != other.psc) {
            return false;
        }
        if (uarfcn != other.uarfcn) {
            return false;
        }
        if (bsic != other.bsic) {
            return false;
        }
        if (arfcn2g != other.arfcn2g) {
            return false;
        }
        if (rawDbm != other.rawDbm) {
            return false;
        }
        if (ber != other.ber) {
            return false;
        }
        // legNb takes part in equality, so two withLegNb copies of one record with different legNb
        // values are not equal.
        if (!Intrinsics.areEqual(legNb, other.legNb)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in the same order equals compares them. The seven strings are
        // dereferenced directly, so hashing needs them non-null even though equals accepts nulls.
        int result = tech.hashCode() * 31;
        result = ViewUtilsKt.hashIntWithSeed(pci, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(arfcn, result, 31);
        result = (band.hashCode() + result) * 31;
        result = ViewUtilsKt.hashIntWithSeed(tac, result, 31);
        result = (cellId.hashCode() + result) * 31;
        result = ViewUtilsKt.hashIntWithSeed(rsrp, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(rsrq, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(sinr, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(rssi, result, 31);
        result = (mcc.hashCode() + result) * 31;
        result = (mnc.hashCode() + result) * 31;
        result = ViewUtilsKt.hashDoubleWithSeed(bw, result, 31);
        result = (duplex.hashCode() + result) * 31;
        result = ViewUtilsKt.hashDoubleWithSeed(dlMhz, result, 31);
        result = ViewUtilsKt.hashDoubleWithSeed(ulMhz, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(ta, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(cqi, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(lac, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(psc, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(uarfcn, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(bsic, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(arfcn2g, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(rawDbm, result, 31);
        result = ViewUtilsKt.hashIntWithSeed(ber, result, 31);
        // legNb's hash is added last, without the further multiply by 31 that every earlier step
        // applies.
        return legNb.hashCode() + result;
    }

    @Override
    public final String toString() {
        // The output starts with Rec( and labels cellId as ci. The tail after legNb= is joined by
        // ViewUtilsKt.appendTwoStrings from legNb and the closing parenthesis.
        return ViewUtilsKt.appendTwoStrings(new StringBuilder("Rec(tech=").append(tech).append(", pci=").append(pci)
                .append(", arfcn=").append(arfcn).append(", band=").append(band).append(", tac=").append(tac)
                .append(", ci=").append(cellId).append(", rsrp=").append(rsrp).append(", rsrq=").append(rsrq)
                .append(", sinr=").append(sinr).append(", rssi=").append(rssi).append(", mcc=").append(mcc)
                .append(", mnc=").append(mnc).append(", bw=").append(bw).append(", duplex=").append(duplex)
                .append(", dlMhz=").append(dlMhz).append(", ulMhz=").append(ulMhz).append(", ta=").append(ta)
                .append(", cqi=").append(cqi).append(", lac=").append(lac).append(", psc=").append(psc)
                .append(", uarfcn=").append(uarfcn).append(", bsic=").append(bsic).append(", arfcn2g=")
                .append(arfcn2g).append(", rawDbm=").append(rawDbm).append(", ber=").append(ber)
                .append(", legNb="), legNb, ")");
    }
}
