/*
 * Formats one pair of list items chosen by an index.
 */
package app.brabevik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PairFormatter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final List items;

    public PairFormatter(ArrayList arrayList, int i) {
        super(1);
        this.kind = i;
        this.items = arrayList;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.kind;
        List list = this.items;
        // Kind 0 reads items 2n and 2n+1, and any other kind reads items 2n+4 and 2n+5. Example: n
        // = 1 reads items 2 and 3 for kind 0, or items 6 and 7 otherwise. An index past the list
        // end throws.
        switch (i) {
            case 0:
                int intValue = ((Number) obj).intValue() * 2;
                return String.format("", Arrays.copyOf(new Object[]{list.get(intValue), list.get(intValue + 1)}, 2));
            default:
                int intValue2 = ((Number) obj).intValue() * 2;
                return String.format("", Arrays.copyOf(new Object[]{list.get(intValue2 + 4), list.get(intValue2 + 5)}, 2));
        }
    }
}
