package app.brabevik;

import l.p_2;
import m.f_2;

public final class PlusFunction7 extends f_2 implements p_2 {
    /**
     * Shared instance; a call with 2 and 3 yields 5.
     */
    public static final PlusFunction7 PLUS = new PlusFunction7(2, Integer.TYPE, "plus", "plus(I)I");

    public PlusFunction7(int i, Class cls, String name, String signature) {
        super(i, cls, name, signature);
    }

    @Override
    public final Object g(Object obj, Object obj2) {
        // This is int addition, so sums past Integer.MAX_VALUE wrap to negative.
        return Integer.valueOf(((Number) obj2).intValue() + ((Number) obj).intValue());
    }
}
