/*
 * A two-argument Kotlin function object that adds two numbers as doubles, with PLUS as a shared
 * instance; for example, 1.5 and 2 give 3.0.
 */
package app.brabevik;

public final class PlusFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function2 {
    public static final PlusFunction PLUS = new PlusFunction(2, double.class, "plus", "plus(D)D");

    public PlusFunction(int arity, Class className, String operationName, String operationSignature) {
        super(arity, className, operationName, operationSignature, 0);
    }

    @Override
    public final Object invoke(Object acc, Object next) {
        // Both arguments must be Number instances: any other type fails the cast with
        // ClassCastException, and null throws NullPointerException.
        return Double.valueOf(((Number) acc).doubleValue() + ((Number) next).doubleValue());
    }
}
