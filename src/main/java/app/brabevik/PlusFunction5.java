/*
 * Wraps integer addition as a two-argument Kotlin function reference; invoke unboxes both Numbers
 * and returns their sum, so 2 and 3 give 5, with overflow wrapping as in Java int addition.
 */
package app.brabevik;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

// 정수 덧셈 함수 참조 (Int.plus)
public final class PlusFunction5 extends FunctionReferenceImpl implements Function2 {
    public static final PlusFunction5 PLUS = new PlusFunction5(2, Integer.TYPE, "plus", "plus(I)I");

    public PlusFunction5(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature, 0);
    }

    @Override
    public final Object invoke(Object arg2, Object arg3) {
        int first = ((Number)arg2).intValue();
        return ((Number)arg3).intValue() + first;
    }
}
