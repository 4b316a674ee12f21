/*
 * Describes one site as a value object whose equality, hashing and text form cover all twelve
 * fields, in the manner of a Kotlin data class. The short constructor fills in defaults for
 * beamwidth and radius. copy builds a changed instance where each set bit in mask keeps the
 * original field instead of the passed argument.
 */
package app.brabevik;

import kotlin.jvm.internal.Intrinsics;

public final class Site {
    public final double azimuth;
    public final double beamwidth;
    public final Long ci;
    public final Integer cellId;
    public final Integer earfcn;
    public final Integer enb;
    public final Double heightM;
    public final double lat;
    public final double lon;
    public final String name;
    public final double radiusM;
    public final Integer pci;

    /**
     * Only name is null-checked, so the boxed identifiers and heightM may be null.
     */
    public Site(String name, double lat, double lon, double azimuth, double beamwidth, Integer pci, Integer earfcn, Long ci, Integer enb, Integer cellId, double radiusM, Double heightM) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.azimuth = azimuth;
        this.beamwidth = beamwidth;
        this.pci = pci;
        this.earfcn = earfcn;
        this.ci = ci;
        this.enb = enb;
        this.cellId = cellId;
        this.radiusM = radiusM;
        this.heightM = heightM;
    }

    public Site(String name, double lat, double lon, double azimuth, Integer pci, Long ci, Integer enb, Integer cellId) {
        // For example, Site(name, lat, lon, 120.0, pci, ci, enb, cellId) gives beamwidth 65.0 and
        // radiusM 250.0, and leaves earfcn and heightM null.
        this(name, lat, lon, azimuth, 65.0d, pci, null, ci, enb, cellId, 250.0d, null);
    }

    /**
     * name, lat and lon always come from site. For example, mask 40 (bits 8 and 32) keeps the old
     * azimuth and pci, and every other field takes the argument as passed. Mask 0 therefore takes
     * every argument, not the old values.
     */
    public static Site copy(Site site, double azimuth, double beamwidth, Integer pci, Integer earfcn, Long ci, Integer enb, Integer cellId, double radiusM, Double heightM, int mask) {
        String name = site.name;
        double newLat = site.lat;
        double newLon = site.lon;
        double newAzimuth = (mask & 8) != 0 ? site.azimuth : azimuth;
        double newBeamwidth = (mask & 16) != 0 ? site.beamwidth : beamwidth;
        Integer newPci = (mask & 32) != 0 ? site.pci : pci;
        Integer newEarfcn = (mask & 64) != 0 ? site.earfcn : earfcn;
        Long newCi = (mask & 128) != 0 ? site.ci : ci;
        Integer newEnb = (mask & 256) != 0 ? site.enb : enb;
        Integer newCellId = (mask & 512) != 0 ? site.cellId : cellId;
        double newRadiusM = (mask & 1024) != 0 ? site.radiusM : radiusM;
        Double newHeightM = (mask & 2048) != 0 ? site.heightM : heightM;
        site.getClass();
        Intrinsics.checkNotNullParameter(name, "name");
        return new Site(name, newLat, newLon, newAzimuth, newBeamwidth, newPci, newEarfcn, newCi, newEnb, newCellId, newRadiusM, newHeightM);
    }

    /**
     * Doubles compare with Double.compare, so NaN equals NaN and 0.0 differs from -0.0, which
     * matches the bit-based hashing in hashCode. Boxed fields compare null-safely.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Site)) {
            return false;
        }
        Site other = (Site) obj;
        return Intrinsics.areEqual(this.name, other.name) && Double.compare(this.lat, other.lat) == 0 && Double.compare(this.lon, other.lon) == 0 && Double.compare(this.azimuth, other.azimuth) == 0 && Double.compare(this.beamwidth, other.beamwidth) == 0 && Intrinsics.areEqual(this.pci, other.pci) && Intrinsics.areEqual(this.earfcn, other.earfcn) && Intrinsics.areEqual(this.ci, other.ci) && Intrinsics.areEqual(this.enb, other.enb) && Intrinsics.areEqual(this.cellId, other.cellId) && Double.compare(this.radiusM, other.radiusM) == 0 && Intrinsics.areEqual(this.heightM, other.heightM);
    }

    public final int hashCode() {
        // Folds the fields in equals order with multiplier 31. Each double contributes its 64-bit
        // pattern XOR-folded to 32 bits, and a null boxed field contributes 0.
        int hashCode = this.name.hashCode() * 31;
        long doubleToLongBits = Double.doubleToLongBits(this.lat);
        int i = (hashCode + ((int) (doubleToLongBits ^ (doubleToLongBits >>> 32)))) * 31;
        long doubleToLongBits2 = Double.doubleToLongBits(this.lon);
        int i2 = (i + ((int) (doubleToLongBits2 ^ (doubleToLongBits2 >>> 32)))) * 31;
        long doubleToLongBits3 = Double.doubleToLongBits(this.azimuth);
        int i3 = (i2 + ((int) (doubleToLongBits3 ^ (doubleToLongBits3 >>> 32)))) * 31;
        long doubleToLongBits4 = Double.doubleToLongBits(this.beamwidth);
        int i4 = (i3 + ((int) (doubleToLongBits4 ^ (doubleToLongBits4 >>> 32)))) * 31;
        Integer pci = this.pci;
        int hashCode2 = (i4 + (pci == null ? 0 : pci.hashCode())) * 31;
        Integer earfcn = this.earfcn;
        int hashCode3 = (hashCode2 + (earfcn == null ? 0 : earfcn.hashCode())) * 31;
        Long ci = this.ci;
        int hashCode4 = (hashCode3 + (ci == null ? 0 : ci.hashCode())) * 31;
        Integer enb = this.enb;
        int hashCode5 = (hashCode4 + (enb == null ? 0 : enb.hashCode())) * 31;
        Integer cellId = this.cellId;
        int hashCode6 = (hashCode5 + (cellId == null ? 0 : cellId.hashCode())) * 31;
        long doubleToLongBits5 = Double.doubleToLongBits(this.radiusM);
        int i5 = (hashCode6 + ((int) (doubleToLongBits5 ^ (doubleToLongBits5 >>> 32)))) * 31;
        Double heightM = this.heightM;
        return i5 + (heightM != null ? heightM.hashCode() : 0);
    }

    public final String toString() {
        return "Site(name=" + this.name + ", lat=" + this.lat + ", lon=" + this.lon + ", azimuth=" + this.azimuth + ", beamwidth=" + this.beamwidth + ", pci=" + this.pci + ", earfcn=" + this.earfcn + ", ci=" + this.ci + ", enb=" + this.enb + ", cellId=" + this.cellId + ", radiusM=" + this.radiusM + ", heightM=" + this.heightM + ")";
    }
}
