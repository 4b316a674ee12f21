/*
 * Function reference to Int.plus that adds two boxed numbers and returns their int sum. PLUS is
 * one shared instance.
 */
package app.brabevik;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class PlusFunction7 extends FunctionReferenceImpl implements Function2 {
    public static final PlusFunction7 PLUS = new PlusFunction7(2, Integer.TYPE, "plus", "plus(I)I");

    public PlusFunction7(int i, Class cls, String name, String signature) {
        super(i, cls, name, signature, 0);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Both arguments are cut to int, and the sum wraps on overflow, so Integer.MAX_VALUE + 1
        // gives Integer.MIN_VALUE.
        return Integer.valueOf(((Number) obj2).intValue() + ((Number) obj).intValue());
    }
}
