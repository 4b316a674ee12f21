/*
 * Immutable holder of a name, two lists and a count; the second list is accepted as an ArrayList
 * but kept as a List.
 */
package app.brabevik;

import java.util.ArrayList;
import java.util.List;

public final class SectorGroup {
    public final String name;
    public final List items;
    public final List extraItems;
    public final int count;

    public SectorGroup(String name, List items, ArrayList extraItems, int count) {
        this.name = name;
        this.items = items;
        this.extraItems = extraItems;
        this.count = count;
    }
}
