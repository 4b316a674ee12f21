/*
 * Immutable record of a CellChange, an index into CellAnalysis2.HANDOVER_RESULTS and four further
 * values; getBandName turns the index into that array's label and isTooEarly tests it.
 */
package app.brabevik;

public final class BandInfo {
    public final CellChange technology;
    public final int index;
    public final boolean flag;
    public final Integer number;
    public final double value;
    public final String text;

    public BandInfo(CellChange technology, int index, boolean flag, Integer number, double value, String text) {
        this.technology = technology;
        this.index = index;
        this.flag = flag;
        this.number = number;
        this.value = value;
        this.text = text;
    }

    public final CellChange getTechnology() {
        return this.technology;
    }

    /**
     * The index must lie within HANDOVER_RESULTS, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public final String getBandName() {
        return CellAnalysis2.HANDOVER_RESULTS[this.index];
    }

    public final boolean isTooEarly() {
        // Only index 2 counts as a too-early handover.
        return this.index == 2;
    }
}
