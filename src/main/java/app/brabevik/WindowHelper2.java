package app.brabevik;

import java.util.Locale;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * One entry of the "Codes in file" line of a raw capture (ReadRecordingTask): the log record code
 * in hex, as the summary names codes ("0x713A"), and how many records carry it.
 */
public final class WindowHelper2 extends Lambda implements Function1 {
    public static final WindowHelper2 PERCENT_PAIR_SUFFIX = new WindowHelper2();

    public WindowHelper2() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        return String.format(Locale.US, "0x%04X", ((Number) entry.getKey()).intValue()) + ": " + entry.getValue();
    }
}
