/*
 * Kotlin function reference to Int.plus as a two-argument function. PLUS is a shared instance
 * whose invoke adds two Numbers as ints.
 */
package app.brabevik;

public final class PlusFunction2 extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function2 {
    public static final PlusFunction2 PLUS = new PlusFunction2(2, Integer.TYPE, "plus", "plus(I)I");

    public PlusFunction2(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature, 0);
    }

    @Override
    public final Object invoke(Object a, Object b) {
        // intValue truncates, so 2.9 counts as 2. The int sum wraps on overflow, so
        // Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
        int firstVal = ((Number) a).intValue();
        int secondVal = ((Number) b).intValue();
        return (firstVal + secondVal);
    }
}
