/*
 * Holds shared text helpers: a US-locale date-time formatter, six-decimal coordinate text and a
 * bounds-checked, trimmed list lookup.
 */
package app.brabevik;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import kotlin.text.StringsKt;

public abstract class TextFormats {
    public static final SimpleDateFormat isoFormat;

    static {
        Locale locale = Locale.US;
        new SimpleDateFormat("yyyyMMdd_HHmmss", locale);
        isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", locale);
    }

    public static String formatCoord(double v) {
        // %.6f uses the default locale, so the decimal separator can vary. For example, 59.1234567
        // becomes 59.123457.
        String format = String.format("%.6f", Arrays.copyOf(new Object[]{Double.valueOf(v)}, 1));
        return format;
    }

    public static final String safeItem(List list, int i) {
        int i2 = i;
        // A negative or too-large index yields an empty string instead of throwing. The element is
        // cast to String before trimming.
        if (i2 >= 0 && i2 < list.size()) {
            return StringsKt.trim((String) list.get(i2)).toString();
        }
        return "";
    }
}
