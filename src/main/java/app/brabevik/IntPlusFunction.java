/*
 * Shared stateless adder exposed as a Kotlin Function2. invoke reads both arguments through
 * Number.intValue, so a Double argument is truncated first, and returns a boxed int.
 */
package app.brabevik;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Function reference to Int.plus. */
public final class IntPlusFunction extends FunctionReferenceImpl implements Function2 {
    public static final IntPlusFunction INSTANCE = new IntPlusFunction(2, int.class, "plus", "plus(I)I");

    public IntPlusFunction(int arity, Class owner, String name, String signature) { super(arity, owner, name, signature, 0); }

    /**
     * int addition wraps: Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
     */
    @Override public Object invoke(Object obj, Object obj2) {
        int value = ((Number) obj).intValue();
        return ((Number) obj2).intValue() + value;
    }

}
