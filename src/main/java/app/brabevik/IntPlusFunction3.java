/*
 * Singleton Function2 whose invoke unboxes two Number arguments to int and returns their boxed
 * sum.
 */
package app.brabevik;

/** Function reference to Int.plus. */
public final class IntPlusFunction3 extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function2 {
    public static final IntPlusFunction3 INSTANCE = new IntPlusFunction3(2, int.class, "plus", "plus(I)I");

    /**
     * FunctionReferenceImpl receives arity 2, the int owner class, the name, the JVM signature and
     * flags 0.
     */
    public IntPlusFunction3(int arity, Class owner, String name, String signature) { super(arity, owner, name, signature, 0); }

    @Override public Object invoke(Object obj, Object obj2) {
        int value = ((Number) obj).intValue();
        return ((Number) obj2).intValue() + value;
    }

}
