package app.brabevik;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Shared helpers for building report rows: the timestamp format, KPI-row layout and number rounding.
 */
public abstract class ReportUtil {
    /** Timestamp format used in report cells. */
    public static final SimpleDateFormat timestampFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** Add one KPI row: value + its target + a PASS/FAIL verdict (null verdict shows "-"). */
    public static void addKpiRow(ArrayList<List<?>> rows, String label, Number value,
                                  String target, Boolean pass) {
        String status;
        // Objects.equals lets a null pass fall through to "-".
        if (Objects.equals(pass, Boolean.TRUE)) {
            status = "PASS";
        } else if (Objects.equals(pass, Boolean.FALSE)) {
            status = "FAIL";
        } else {
            status = "-";
        }
        rows.add(Arrays.asList(new Object[]{label, value, target, status}));
    }

    /** Round to one decimal place; NaN maps to null so the cell stays blank. */
    public static Double roundToTenth(double value) {
        if (Double.isNaN(value)) return null;
        // Math.round rounds halves upward, e.g. 12.25 becomes 122.5, then 123, then 12.3. NaN is
        // handled first and becomes null.
        return Double.valueOf(Math.round(value * 10) / 10.0);
    }

    /** Maps the Integer.MAX_VALUE sentinel to null. */
    public static Integer toNullableInt(int value) {
        return value == Integer.MAX_VALUE ? null : Integer.valueOf(value);
    }
}
