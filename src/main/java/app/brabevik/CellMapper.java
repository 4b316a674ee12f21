/*
 * Turns each item of the source into a grouping key whose shape depends on kind. Kind 0 gives a
 * (fromPci, fromEarfcn) pair, kind 1 a HANDOVER_RESULTS entry, kinds 2 to 4 strings from a label,
 * and kinds 5 to 7 text built from CellSnapshot2 or Measurement2. Any other kind gives a "PCI a
 * (e) -> PCI b (e)" transition string. sourceIterator returns the source's iterator for every
 * kind, and keyOf casts each item to the type its kind expects.
 */
package app.brabevik;

import java.util.Iterator;

/** Maps items of a source collection to pairs or display strings, chosen by kind. */
public final class CellMapper implements kotlin.collections.Grouping {
    /**
     * Fixed per instance; the source must hold the item type that keyOf casts to for this kind,
     * otherwise a ClassCastException is thrown.
     */
    public final int kind;
    public final Iterable source;

    public CellMapper(Iterable<?> iterable, int i) {
        this.kind = i;
        this.source = iterable;
    }

    public final Object keyOf(Object obj) {
        switch (this.kind) {
            case 0:
                CellChange cellChange = (CellChange) obj;
                return new kotlin.Pair(cellChange.fromPci, cellChange.fromEarfcn);
            case 1:
                // index must lie within HANDOVER_RESULTS or this throws.
                return app.brabevik.CellAnalysis2.HANDOVER_RESULTS[((BandInfo) obj).index];
            case 2:
                // Keeps the text before the first "|", and a label without "|" is returned whole;
                // for example, "B3|x" gives "B3".
                return kotlin.text.StringsKt.substringBefore(((LabeledValue) obj).label, "|", ((LabeledValue) obj).label);
            case 3:
                String str2 = ((LabeledValue) obj).label;
                // Blank labels are grouped together under "?".
                return kotlin.text.StringsKt.isBlank(str2) ? "?" : str2;
            case 4:
                return ((LabeledValue) obj).label;
            case 5:
                CellSnapshot2 cellSnapshot2 = (CellSnapshot2) obj;
                StringBuilder sb = new StringBuilder();
                sb.append(cellSnapshot2.tech).append(" band ").append(cellSnapshot2.band).append(" earfcn ").append(cellSnapshot2.earfcn);
                return sb.toString();
            case 6:
                return ((CellSnapshot2) obj).net;
            case 7:
                Measurement2 measurement2 = (Measurement2) obj;
                // Orders the two numbers so that either order gives the same key; for example, pci
                // 12 and earfcn 5 give "PCI 5 <-> PCI 12".
                return "PCI " + Math.min(measurement2.pci, measurement2.earfcn) + " <-> PCI " + Math.max(measurement2.pci, measurement2.earfcn);
            default:
                CellChange cellChange2 = (CellChange) obj;
                return ViewUtilsKt.appendIntAndString(new StringBuilder("PCI ").append(cellChange2.fromPci).append(" (").append(cellChange2.fromEarfcn).append(") -> PCI ").append(cellChange2.toPci).append(" ("), cellChange2.toEarfcn, ")");
        }
    }

    public final Iterator sourceIterator() {
        switch (this.kind) {
            case 0:
                return this.source.iterator();
            case 1:
                return this.source.iterator();
            case 2:
                return this.source.iterator();
            case 3:
                return this.source.iterator();
            case 4:
                return this.source.iterator();
            case 5:
                return this.source.iterator();
            case 6:
                return this.source.iterator();
            case 7:
                return this.source.iterator();
            default:
                return this.source.iterator();
        }
    }
}
