package app.brabevik;

import kotlin.jvm.functions.Function1;

/**
 * A metric searched for sudden drops (CellDetector): its name, the smallest drop reported in dB
 * (arity), the floor of the robust spread in dB (weight) and the function that reads the metric
 * from a reading (Integer.MAX_VALUE when missing).
 */
public final class FunctionDescriptor {
    public final String name;
    public final int arity;
    public final double weight;
    public final Function1 transform;

    public FunctionDescriptor(String name, int arity, double weight, Function1 transform) {
        this.name = name;
        this.arity = arity;
        this.weight = weight;
        this.transform = transform;
    }
}
