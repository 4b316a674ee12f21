/*
 * Adapts a set of two-argument plus functions to java.util.function.BiFunction. The kind value,
 * fixed at construction, picks which function apply forwards both arguments to. apply returns
 * whatever that function returns, with no conversion.
 */
package app.brabevik;

import java.util.function.BiFunction;

public final class OpDispatcher implements BiFunction {
    public final int kind;

    public OpDispatcher(int i) {
        this.kind = i;
    }

    @Override
    public final Object apply(Object p0, Object p1) {
        // Kind 0 uses IntPlus. Kind 16 and any negative value or value above 16 go to
        // PlusFunction5.
        switch (this.kind) {
            case 0:
                return IntPlus.PLUS.invoke(p0, p1);
            case 1:
                return IntPlusFunction2.INSTANCE.invoke(p0, p1);
            case 2:
                return IntPlusFunction3.INSTANCE.invoke(p0, p1);
            case 3:
                return PlusFunction.PLUS.invoke(p0, p1);
            case 4:
                return DoublePlusFunction.INSTANCE.invoke(p0, p1);
            case 5:
                return IntPlusFunction.INSTANCE.invoke(p0, p1);
            case 6:
                return PlusFunction9.INSTANCE.invoke(p0, p1);
            // Kinds 7, 9, 10 and 14 share IntPlus.PLUS with kind 0, so dispatchers built with any
            // of these five kinds behave the same.
            case 7:
                return IntPlus.PLUS.invoke(p0, p1);
            case 8:
                return PlusFunction7.PLUS.invoke(p0, p1);
            case 9:
                return IntPlus.PLUS.invoke(p0, p1);
            case 10:
                return IntPlus.PLUS.invoke(p0, p1);
            case 11:
                return PlusFunction8.PLUS.invoke(p0, p1);
            case 12:
                return IntPlusReference.INSTANCE.invoke(p0, p1);
            case 13:
                return PlusFunction2.PLUS.invoke(p0, p1);
            case 14:
                return IntPlus.PLUS.invoke(p0, p1);
            case 15:
                return PlusFunction4.PLUS.invoke(p0, p1);
            default:
                return PlusFunction5.PLUS.invoke(p0, p1);
        }
    }
}
