/*
 * Function reference to Int.plus taking two arguments, whose invoke adds both as ints (2 and 3
 * give 5, with other Number types truncated by intValue); INSTANCE is a ready-made shared
 * instance.
 */
package app.brabevik;

public final class IntPlusReference extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function2 {
    public static final IntPlusReference INSTANCE = new IntPlusReference(2, Integer.TYPE, "plus", "plus(I)I");

    public IntPlusReference(int i, Class cls, String str, String str2) {
        super(i, cls, str, str2, 0);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return Integer.valueOf(((Number) obj2).intValue() + ((Number) obj).intValue());
    }
}
