/*
 * Runs one of several small actions on demand, chosen by mode: the constructor stores an int mode
 * and an untyped subject, and invoke casts the subject to the type that mode expects. A subject of
 * the wrong type fails with a ClassCastException when invoke runs, not when the object is built.
 */
package app.brabevik;

import android.os.VibratorManager;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import kotlin.Unit;

/**
 * Mode 0 returns the default vibrator, modes 1 and 2 log that a test is done, and mode 3 decodes
 * four values from a MeasurementReport's hex payload (null for other messages or short payloads).
 */
public final class DiagnosticTask extends Lambda implements Function0 {
    /**
     * Holds a CellMonitor for modes 0 to 2 and a SignalSample2 for every other mode.
     */
    public final Object subject;
    public final int mode;

    /**
     * The zero passed to the base constructor is the function's arity, since invoke takes no
     * arguments.
     */
    public DiagnosticTask(int i, Object obj) {
        super(0);
        this.mode = i;
        this.subject = obj;
    }

    @Override
    public final Object invoke() {
        VibratorManager vibratorManager;
        switch (this.mode) {
            case 0:
                Object systemService = ((CellMonitor) this.subject).context.getSystemService("vibrator_manager");
                // The instanceof check turns both a null service and one of another type into
                // null, so mode 0 returns null instead of throwing.
                if (systemService instanceof VibratorManager) {
                    vibratorManager = (VibratorManager) systemService;
                } else {
                    vibratorManager = null;
                }
                return vibratorManager != null ? vibratorManager.getDefaultVibrator() : null;
            case 1:
                ((CellMonitor) this.subject).logNote("Attach/Detach test: done");
                return Unit.INSTANCE;
            case 2:
                ((CellMonitor) this.subject).logNote("Call test: done");
                return Unit.INSTANCE;
            // Mode 3 and any other value not handled above end up here.
            default:
                SignalSample2 sample = (SignalSample2) this.subject;
                Intrinsics.checkNotNullParameter(sample, "m");
                if (Intrinsics.areEqual(sample.label, "MeasurementReport")) {
                    // Expand the hex payload into a bit string, two hex digits at a time,
                    // stopping at the end or at the first pair that is not hex.
                    StringBuilder sb = new StringBuilder();
                    int i = 0;
                    String bits;
                    while (true) {
                        int next = i + 1;
                        String str = sample.hex;
                        // The loop needs two characters left, so with an odd-length payload the
                        // last lone digit is dropped.
                        if (next >= str.length()) {
                            bits = sb.toString();
                            Intrinsics.checkNotNullExpressionValue(bits, "toString(...)");
                            break;
                        }
                        int end = i + 2;
                        String hexPair = str.substring(i, end);
                        Intrinsics.checkNotNullExpressionValue(hexPair, "substring(...)");
                        Integer value = StringsKt.toIntOrNull(hexPair, 16);
                        if (value == null) {
                            bits = sb.toString();
                            Intrinsics.checkNotNullExpressionValue(bits, "toString(...)");
                            break;
                        }
                        // OR-ing with 256 forces a ninth bit so the binary string always has nine
                        // digits, and dropping the first leaves eight zero-padded bits; e.g. 0x0A
                        // gives 266, "100001010", then "00001010".
                        String binaryString = Integer.toBinaryString(256 | value.intValue());
                        Intrinsics.checkNotNullExpressionValue(binaryString, "toBinaryString(...)");
                        String byteBits = binaryString.substring(1);
                        Intrinsics.checkNotNullExpressionValue(byteBits, "substring(...)");
                        sb.append(byteBits);
                        i = end;
                    }
                    // Thirty bits need at least four full hex pairs; three pairs give only 24 bits
                    // and return null.
                    if (bits.length() < 30) {
                        return null;
                    }
                    int flag = bits.charAt(11) == '1' ? 1 : 0;
                    String field = bits.substring(12, 17);
                    Intrinsics.checkNotNullExpressionValue(field, "substring(...)");
                    // The fields are bits 12 to 16, 17 to 23 and 24 to 29, so the three values
                    // range from 1 to 32, -140 to -13 and -40 to 23; the flag from bit 11 comes
                    // last.
                    return new int[]{Integer.parseInt(field, 2) + 1, Integer.parseInt(bits.substring(17, 24), 2) - 140, Integer.parseInt(bits.substring(24, 30), 2) - 40, flag};
                }
                return null;
        }
    }
}
