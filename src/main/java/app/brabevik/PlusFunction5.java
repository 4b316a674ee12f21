package app.brabevik;

// 정수 덧셈 함수 참조 (Int.plus)
public final class PlusFunction5 extends m.f_2 implements l.p_2 {
    public static final PlusFunction5 PLUS = new PlusFunction5(2, Integer.TYPE, "plus", "plus(I)I");

    public PlusFunction5(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature);
    }

    @Override
    public final Object g(Object arg2, Object arg3) {
        int first = ((Number)arg2).intValue();
        // Ordinary int addition, so an overflow wraps around.
        return ((Number)arg3).intValue() + first;
    }
}
