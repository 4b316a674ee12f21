/*
 * Immutable pairing of two Site objects with a double value and a list of items, stored as given.
 */
package app.brabevik;

import java.util.List;

public final class CellPair3 {
    public final Site siteA;
    public final Site siteB;
    public final double value;
    public final List items;

    public CellPair3(Site siteA, Site siteB, double value, List items) {
        this.siteA = siteA;
        this.siteB = siteB;
        this.value = value;
        this.items = items;
    }
}
