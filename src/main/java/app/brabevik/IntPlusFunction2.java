/*
 * Kotlin Function2 singleton that adds two numbers as ints. Both arguments are unboxed via
 * Number.intValue, so 2.9 becomes 2 before adding.
 */
package app.brabevik;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Function reference to Int.plus. */
public final class IntPlusFunction2 extends FunctionReferenceImpl implements Function2 {
    public static final IntPlusFunction2 INSTANCE = new IntPlusFunction2(2, int.class, "plus", "plus(I)I");

    public IntPlusFunction2(int arity, Class owner, String name, String signature) { super(arity, owner, name, signature, 0); }

    /**
     * The sum overflows silently, wrapping past Integer.MAX_VALUE.
     */
    @Override public Object invoke(Object obj, Object obj2) {
        int value = ((Number) obj).intValue();
        return ((Number) obj2).intValue() + value;
    }

}
