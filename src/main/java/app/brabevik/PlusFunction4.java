/*
 * Kotlin function object that adds two numbers as ints.
 */
package app.brabevik;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class PlusFunction4 extends FunctionReferenceImpl implements Function2 {
    public static final PlusFunction4 PLUS = new PlusFunction4(2, Integer.TYPE, "plus", "plus(I)I");

    public PlusFunction4(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature, 0);
    }

    public final Object invoke(Object first, Object second) {
        // Both arguments go through intValue, so 2.9 and 3 give 5, and the sum wraps on int
        // overflow.
        return Integer.valueOf(((Number) first).intValue() + ((Number) second).intValue());
    }
}
