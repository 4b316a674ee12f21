package comparators;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Compares by each selector in turn. The first nonzero result decides. With all equal or no
 * selectors, the result is 0.
 */
public final class SelectorComparator implements Comparator {

    /**
     * @param first the first object to be compared.
     * @param second the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
     * @throws ClassCastException if the arguments' types prevent them from
     * being compared by this comparator.
     */
    @Override
    public final int compare(Object first, Object second) {
        Function1[] fields = this.selectors;
        Intrinsics.checkNotNullParameter(fields, "$selectors");
        int value = 0;
        int max = fields.length;

        int result = 0;
        while (true) {
            if (value < max) {

                Function1 variable = fields[value];
                // Each selected value must be Comparable, or the cast throws ClassCastException.
                Comparable left = (Comparable) variable.invoke(first);
                int resultInt = ComparisonsKt.compareValues(left, (Comparable) variable.invoke(second));
                if (resultInt != 0) {
                    return resultInt;

                } else {
                    value++;
                }
            } else {
                break;
            }
        }
        return result;
    }
    public final Function1[] selectors;
    
    public SelectorComparator(Function1[] $selectors) {
        this.selectors = $selectors;
    }
}
