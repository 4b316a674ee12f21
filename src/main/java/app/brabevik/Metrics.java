package app.brabevik;

/**
 * Immutable holder of five doubles; only first, second and fifth have component accessors.
 */
public final class Metrics {
    public final double first;
    public final double second;
    public final double third;
    public final double fourth;
    public final double fifth;

    public Metrics(double first, double second, double third, double fourth, double fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    /**
     * componentN accessors let Kotlin destructure in declaration order.
     */
    public final double component1() {
        return this.first;
    }

    public final double component2() {
        return this.second;
    }

    public final double component5() {
        return this.fifth;
    }
}
