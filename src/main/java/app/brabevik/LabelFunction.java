/*
 * Kotlin one-argument function that prepends a fixed prefix: kinds 0 and 1 read a Number and
 * append its int value, and any other kind appends a String through ViewUtilsKt.appendTwoStrings.
 */
package app.brabevik;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Prefixes an int or string argument with a fixed label. */
public final class LabelFunction extends Lambda implements Function1 {
    public final int kind;
    public final String prefix;
    public LabelFunction(int variant, String prefix) {
        super(1);
        this.kind = variant;
        this.prefix = prefix;
    }
    /**
     * A non-Number for kinds 0 and 1, or a non-String otherwise, throws ClassCastException; 2.7
     * with kind 0 gives the prefix followed by 2.
     */
    @Override public final Object invoke(Object x) {
        switch (kind) {
            case 0: {
                int n = ((Number) x).intValue();
                return prefix + n;
            }
            case 1: {
                int n = ((Number) x).intValue();
                return prefix + n;
            }
            default: {
                String s = (String) x;
                return ViewUtilsKt.appendTwoStrings(new StringBuilder(), prefix, s);
            }
        }
    }
}
