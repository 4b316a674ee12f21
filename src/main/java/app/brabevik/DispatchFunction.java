package app.brabevik;

import android.widget.TextView;

import java.util.Locale;

/**
 * Function1 whose job is chosen by kind, with one captured value: 0 puts a worker's text into a
 * dialog's TextView, 1 matches the simulator's added antenna with the same key as a given one,
 * 2 formats one byte of an array (by index) as two hex digits.
 */
public final class DispatchFunction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object captured;

    public DispatchFunction(int kind, Object captured) {
        super(1);
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0: {
                String text = (String) value;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "it");
                TextView note = (TextView) this.captured;
                // The sector analysis replaces the "Analysing…" note of its open dialog.
                note.setText(text);
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                CellInfo2 site = (CellInfo2) this.captured;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(site, "$s");
                CellInfo2 candidate = (CellInfo2) value;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(candidate, "it");
                return Boolean.valueOf(kotlin.jvm.internal.Intrinsics.areEqual(candidate.key, site.key));
            }
            case 2:
            default: {
                byte[] bytes = (byte[]) this.captured;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bytes, "$bytes");
                int index = ((Number) value).intValue();
                // Upper-case digits, as the rest of the NAS decoder writes hex; -1 gives "FF".
                return String.format(Locale.US, "%02X", Integer.valueOf(bytes[index] & 0xFF));
            }
        }
    }
}
