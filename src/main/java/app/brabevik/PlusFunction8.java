/*
 * A Kotlin function reference to Int.plus, shared as PLUS, whose invoke adds two Numbers as ints
 * and boxes the sum, e.g. 2 and 3 give 5; wider values are cut by intValue first.
 */
package app.brabevik;

import kotlin.jvm.functions.Function2;

public final class PlusFunction8 extends kotlin.jvm.internal.FunctionReferenceImpl implements Function2 {
    public static final PlusFunction8 PLUS = new PlusFunction8(2, Integer.TYPE, "plus", "plus(I)I");

    public PlusFunction8(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature, 0);
    }

    @Override
    public final Object invoke(Object left, Object right) {
        return Integer.valueOf(((Number) left).intValue() + ((Number) right).intValue());
    }
}
