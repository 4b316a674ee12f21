package comparators;

import D.d_2;

import java.util.Comparator;

import l.l_2;

import m.g_2;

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
        l_2[] fields = this.selectors;
        g_2.e(fields, "$selectors");
        int value = 0;
        int max = fields.length;

        int result = 0;
        while (true) {
            if (value < max) {

                l_2 variable = fields[value];
                // Each selected value must be Comparable, or the cast throws ClassCastException.
                Comparable left = (Comparable) variable.c(first);
                int resultInt = d_2.b(left, (Comparable) variable.c(second));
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
    public final l_2[] selectors;
    
    public SelectorComparator(l_2[] $selectors) {
        this.selectors = $selectors;
    }
}
