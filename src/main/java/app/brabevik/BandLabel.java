package app.brabevik;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Band number to its label in the band-lock confirmation titles, as the band check boxes show
 * it: "B3" for LTE, "n78" for NR.
 */
public final class BandLabel extends Lambda implements Function1 {
    public static final BandLabel LTE = new BandLabel("B");
    public static final BandLabel NR = new BandLabel("n");

    public final String prefix;

    public BandLabel(String prefix) {
        super(1);
        this.prefix = prefix;
    }

    @Override
    public final Object invoke(Object band) {
        return this.prefix + ((Number) band).intValue();
    }
}
