/*
 * Shared stateless adder for Kotlin code that expects a two-argument function. invoke unboxes both
 * arguments through Number, so any numeric box works, and returns a boxed Double sum.
 */
package app.brabevik;

/** Function reference to Double.plus. */
public final class DoublePlusFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function2 {
    public static final DoublePlusFunction INSTANCE = new DoublePlusFunction(2, double.class, "plus", "plus(D)D");

    public DoublePlusFunction(int arity, Class owner, String name, String signature) { super(arity, owner, name, signature, 0); }

    /**
     * A non-Number argument throws ClassCastException.
     */
    @Override public Object invoke(Object obj, Object obj2) {
        double value = ((Number) obj).doubleValue();
        return ((Number) obj2).doubleValue() + value;
    }

}
