/*
 * Immutable map point with latitude, longitude, a time string, an integer type and three text
 * fields. The constructor and copy$default reject null strings through Kotlin's non-null checks.
 * copy$default always keeps the source's position and time. equals, hashCode and toString all
 * cover the same seven fields, so marks with equal fields behave as equal keys.
 */
package app.brabevik;

import kotlin.jvm.internal.Intrinsics;

public final class MapMark {
    public final String detail;
    public final double lat;
    public final String label;
    public final double lon;
    public final String time;
    public final String title;
    public final int type;

    public MapMark(double lat, double lon, String time, int type, String label, String title, String detail) {
        Intrinsics.checkNotNullParameter(time, "time");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(detail, "detail");
        this.lat = lat;
        this.lon = lon;
        this.time = time;
        this.type = type;
        this.label = label;
        this.title = title;
        this.detail = detail;
    }

    // Bits set in mask keep this mark's type (8) or detail (64) instead of the given ones.
    public static MapMark copy$default(MapMark mapMark, int type, String label, String title, String detail, int mask) {
        // Example: mask 8 keeps the old type but takes the new detail, mask 72 (8 | 64) keeps
        // both, and mask 0 takes both from the arguments.
        int newType = (mask & 8) != 0 ? mapMark.type : type;
        if ((mask & 64) != 0) {
            detail = mapMark.detail;
        }
        // getClass() dereferences mapMark, so a null mark fails here with a NullPointerException
        // before any field is read.
        mapMark.getClass();
        String time = mapMark.time;
        Intrinsics.checkNotNullParameter(time, "time");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(detail, "detail");
        // label and title always come from the arguments, never from mapMark, while lat, lon and
        // time always come from mapMark.
        return new MapMark(mapMark.lat, mapMark.lon, time, newType, label, title, detail);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MapMark)) {
            return false;
        }
        MapMark mapMark = (MapMark) obj;
        // Double.compare is used instead of == so that NaN matches NaN and 0.0 differs from -0.0,
        // in line with the Double.hashCode used in hashCode.
        if (Double.compare(this.lat, mapMark.lat) != 0 || Double.compare(this.lon, mapMark.lon) != 0 || !Intrinsics.areEqual(this.time, mapMark.time) || this.type != mapMark.type || !Intrinsics.areEqual(this.label, mapMark.label) || !Intrinsics.areEqual(this.title, mapMark.title) || !Intrinsics.areEqual(this.detail, mapMark.detail)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds the fields starting from lat, then lon, time, type, label, title and detail,
        // multiplying by 31 between steps, so equal marks always give equal hashes.
        return this.detail.hashCode() + ((this.title.hashCode() + ((this.label.hashCode() + ViewUtilsKt.hashIntWithSeed(this.type, (this.time.hashCode() + ViewUtilsKt.hashDoubleWithSeed(this.lon, Double.hashCode(this.lat) * 31, 31)) * 31, 31)) * 31)) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("MapMark(lat=");
        sb.append(this.lat);
        sb.append(", lon=");
        sb.append(this.lon);
        sb.append(", time=");
        sb.append(this.time);
        sb.append(", type=");
        sb.append(this.type);
        sb.append(", label=");
        sb.append(this.label);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", detail=");
        return ViewUtilsKt.appendTwoStrings(sb, this.detail, ")");
    }
}
