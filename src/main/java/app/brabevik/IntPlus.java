/*
 * A Kotlin function reference to Int.plus that can be used as a two-argument function. PLUS is a
 * shared instance, and invoke unboxes both Numbers and returns their int sum, which wraps on
 * overflow.
 */
package app.brabevik;

/** Function reference to Int.plus. */
public final class IntPlus extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function2 {
    public static final IntPlus PLUS = new IntPlus(2, int.class, "plus", "plus(I)I");

    public IntPlus(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature, 0);
    }

    @Override
    public final Object invoke(Object i1, Object i2) {
        return Integer.valueOf(((Number) i1).intValue() + ((Number) i2).intValue());
    }
}
