package app.brabevik;

/** Function reference to Int.plus. */
public final class IntPlusFunction2 extends m.f_2 implements l.p_2 {
    public static final IntPlusFunction2 INSTANCE = new IntPlusFunction2(2, int.class, "plus", "plus(I)I");

    public IntPlusFunction2(int arity, Class owner, String name, String signature) { super(arity, owner, name, signature); }

    @Override public Object g(Object obj, Object obj2) {
        int value = ((Number) obj).intValue();
        return ((Number) obj2).intValue() + value;
    }

}
