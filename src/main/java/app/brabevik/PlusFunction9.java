/*
 * Kotlin function reference to Int.plus. The shared INSTANCE adds two boxed numbers by their int
 * values, so overflow wraps as in Java int addition.
 */
package app.brabevik;

public final class PlusFunction9 extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function2 {
    public static final PlusFunction9 INSTANCE = new PlusFunction9(2, int.class, "plus", "plus(I)I");

    public PlusFunction9(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature, 0);
    }

    @Override
    public final Object invoke(Object left, Object right) {
        return ((Number) left).intValue() + ((Number) right).intValue();
    }
}
