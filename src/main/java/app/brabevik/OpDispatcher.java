package app.brabevik;

import java.util.function.BiFunction;

/**
 * Routes a two-argument call to a shared function object chosen by kind. Arguments pass through
 * unchanged and in order.
 */
public final class OpDispatcher implements BiFunction {
    public final int kind;

    public OpDispatcher(int i) {
        this.kind = i;
        // Each case only reads the chosen singleton, which makes the JVM initialize that class at
        // construction rather than on the first apply. Kind 0 falls to the default here.
        switch (i) {
            case 1:
                IntPlusFunction2 intPlusFunction2 = IntPlusFunction2.INSTANCE;
                return;
            case 2:
                IntPlusFunction3 intPlusFunction3 = IntPlusFunction3.INSTANCE;
                return;
            case 3:
                PlusFunction plusFunction = PlusFunction.PLUS;
                return;
            case 4:
                DoublePlusFunction doublePlusFunction = DoublePlusFunction.INSTANCE;
                return;
            case 5:
                IntPlusFunction intPlusFunction = IntPlusFunction.INSTANCE;
                return;
            case 6:
                PlusFunction9 plusFunction9 = PlusFunction9.INSTANCE;
                return;
            case 7:
                IntPlus plusFunction6 = IntPlus.PLUS;
                return;
            case 8:
                PlusFunction7 plusFunction7 = PlusFunction7.PLUS;
                return;
            case 9:
                IntPlus intPlusFunction4 = IntPlus.PLUS;
                return;
            case 10:
                IntPlus intPlusFunction5 = IntPlus.PLUS;
                return;
            case 11:
                PlusFunction8 plusFunction8 = PlusFunction8.PLUS;
                return;
            case 12:
                IntPlusReference intPlusReference = IntPlusReference.INSTANCE;
                return;
            case 13:
                PlusFunction2 plusFunction2 = PlusFunction2.PLUS;
                return;
            case 14:
                IntPlus plusFunction3 = IntPlus.PLUS;
                return;
            case 15:
                PlusFunction4 plusFunction4 = PlusFunction4.PLUS;
                return;
            case 16:
                PlusFunction5 plusFunction5 = PlusFunction5.PLUS;
                return;
            default:
                IntPlus intPlus = IntPlus.PLUS;
                return;
        }
    }

    @Override
    public final Object apply(Object p0, Object p1) {
        // Kind 0 uses IntPlus. Kind 16 and any negative value or value above 16 go to
        // PlusFunction5 here, but the constructor touches IntPlus for those out-of-range values.
        // When adding a kind, keep both switches in step.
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
