package app.brabevik;

import android.widget.LinearLayout;

import com.example.brabevik.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

// Shared string-building and small helper functions.
public abstract class ViewUtilsKt {
    /**
     * Shifts d by d2, scales by d3, then adds d4. For example, d=5, d2=2, d3=10, d4=1 gives 31.
     */
    public static final double scaleAndOffset(double d, double d2, double d3, double d4) {
        return ((d - d2) * d3) + d4;
    }

    /**
     * One chaining step of a hash: (seed + hash(value)) * multiplier. Int arithmetic wraps on
     * overflow.
     */
    public static final int hashDoubleWithSeed(double d, int i, int i2) {
        return (i + Double.hashCode(d)) * i2;
    }

    /**
     * For example, hashIntWithSeed(2, 31, 31) = (31 + 2) * 31 = 1023. Sample2.hashCode uses this
     * step.
     */
    public static final int hashIntWithSeed(int i, int i2, int i3) {
        return (i2 + Integer.hashCode(i)) * i3;
    }

    public static final LinearLayout createLinearLayout(int i, MainActivity mainActivity) {
        LinearLayout linearLayout = new LinearLayout(mainActivity);
        linearLayout.setOrientation(i);
        return linearLayout;
    }

    /**
     * The result is a boxed Float: the writer's content width minus f.
     */
    public static final Float subtractFloat(PdfReportWriter pdfReportWriter, float f) {
        return pdfReportWriter.getWidth() - f;
    }

    public static final String concatIntAndString(int i, String str) {
        return i + str;
    }

    /**
     * The int comes first in the parameters but lands between the strings: (5, "a", "b") gives
     * "a5b".
     */
    public static final String concatStringIntString(int i, String str, String str2) {
        return new StringBuilder(str).append(i).append(str2).toString();
    }

    public static final String concatStringInt(String str, int i) {
        return new StringBuilder(str).append(i).toString();
    }

    public static final String concatMixedFive(String str, int i, String str2, int i2, String str3) {
        return new StringBuilder(str).append(i).append(str2).append(i2).append(str3).toString();
    }

    /**
     * Appends str, then i, then the three remaining strings in order.
     */
    public static final String concatMixedFiveB(String str, int i, String str2, String str3, String str4) {
        return new StringBuilder(str).append(i).append(str2).append(str3).append(str4).toString();
    }

    public static final String concatTwo(String str, String str2) {
        return new StringBuilder(str).append(str2).toString();
    }

    public static final String concatThree(String str, String str2, String str3) {
        return new StringBuilder(str).append(str2).append(str3).toString();
    }

    public static final String concatFourStrings(String str, String str2, String str3, String str4, String str5) {
        return new StringBuilder(str).append(str2).append(str3).append(str4).append(str5).toString();
    }

    /**
     * These return the builder's whole content, not only the appended part.
     */
    public static final String appendIntAndString(StringBuilder stringBuilder, int i, String str) {
        stringBuilder.append(i);
        stringBuilder.append(str);
        return stringBuilder.toString();
    }

    public static final String appendTwoStrings(StringBuilder stringBuilder, String str, String str2) {
        stringBuilder.append(str);
        stringBuilder.append(str2);
        return stringBuilder.toString();
    }

    public static final String formatNow(SimpleDateFormat simpleDateFormat) {
        return simpleDateFormat.format(new Date());
    }

    public static final StringBuilder newBuilderMixed(String str, int i, String str2, int i2, String str3) {
        return new StringBuilder(str).append(i).append(str2).append(i2).append(str3);
    }

    public static final StringBuilder newBuilderStrings(String str, String str2, String str3, String str4, String str5) {
        return new StringBuilder(str).append(str2).append(str3).append(str4).append(str5);
    }

    /**
     * Any non-null argument throws ClassCastException, and null passes.
     */
    public static final void requireNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }

    public static final void appendGroupAndTail(String str, int i, String str2, StringBuilder sb, String str3) {
        sb.append(new StringBuilder(str).append(i).append(str2).toString());
        sb.append(str3);
    }

    public static final void appendObjectGroup(String str, Object obj, String str2, StringBuilder sb) {
        sb.append(new StringBuilder(str).append(obj).append(str2).toString());
    }

    public static final void appendStringGroup(String str, String str2, String str3, StringBuilder sb) {
        sb.append(new StringBuilder(str).append(str2).append(str3).toString());
    }

    public static final void appendFourStrings(StringBuilder stringBuilder, String str, String str2, String str3, String str4) {
        stringBuilder.append(str);
        stringBuilder.append(str2);
        stringBuilder.append(str3);
        stringBuilder.append(str4);
    }

    /**
     * Only the first i entries are used. An i larger than the array pads with nulls, and a
     * negative i throws NegativeArraySizeException.
     */
    public static final void appendFormatted(Object[] objArr, int i, Locale locale, String str, StringBuilder stringBuilder) {
        stringBuilder.append(String.format(locale, str, Arrays.copyOf(objArr, i)));
    }

    public static final String joinThree(String str, String str2, String str3) {
        return str + str2 + str3;
    }

    /**
     * str2 is never appended. It goes only to Intrinsics.checkNotNullExpressionValue together with the
     * result.
     */
    public static final String buildChecked(StringBuilder sb, String str, String str2) {
        sb.append(str);
        String sb2 = sb.toString();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(sb2, str2);
        return sb2;
    }
}
