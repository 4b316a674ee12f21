package app.brabevik;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

// One comparator per kind; each orders records of one type by one of their values.
public final class KeyComparator implements Comparator {
    /**
     * kind picks the case below; each case casts both records to its own type, so a comparator must
     * only see that type. Cases that put the biggest first pass right's value first.
     */
    public final int kind;

    public KeyComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                // Signal dips: the deepest dip (largest drop below the running median, in MADs)
                // first, so it suppresses weaker dips near it.
                return ComparisonsKt.compareValues(Double.valueOf(((SignalSample3) right).mbps), Double.valueOf(((SignalSample3) left).mbps));
            case 1:
                // Squares worse than the baseline: the largest drop (most negative) first.
                return ComparisonsKt.compareValues(Double.valueOf(((ProblemSquare) left).drop), Double.valueOf(((ProblemSquare) right).drop));
            case 2:
                // Reselection ladder: highest priority first.
                return ComparisonsKt.compareValues(Integer.valueOf(((LadderEntry) right).priority), Integer.valueOf(((LadderEntry) left).priority));
            case 3:
                // EARFCN -> best level: strongest carrier first.
                return ComparisonsKt.compareValues((Integer) ((Map.Entry) right).getValue(), (Integer) ((Map.Entry) left).getValue());
            case 4:
                // Priority suggestion: highest priority first.
                return ComparisonsKt.compareValues(Integer.valueOf(((LadderEntry) right).priority), Integer.valueOf(((LadderEntry) left).priority));
            case 5:
                // Site sheet groups: the cell with the most samples first.
                return ComparisonsKt.compareValues(Integer.valueOf(((List) ((Map.Entry) right).getValue()).size()), Integer.valueOf(((List) ((Map.Entry) left).getValue()).size()));
            case 6:
                // Neighbours (pci, earfcn, level): strongest first.
                return ComparisonsKt.compareValues((Integer) ((kotlin.Triple) right).getThird(), (Integer) ((kotlin.Triple) left).getThird());
            case 7:
                // Same-site sectors: the smallest angle between them first.
                return ComparisonsKt.compareValues(Double.valueOf(((RangeSpan) left).weight), Double.valueOf(((RangeSpan) right).weight));
            case 8:
                // Mutual overlap: the closest pair first.
                return ComparisonsKt.compareValues(Double.valueOf(((CellPair) left).d), Double.valueOf(((CellPair) right).d));
            case 9:
                // One-way overshoot: the closest site reached first.
                return ComparisonsKt.compareValues(Double.valueOf(((CellPair2) left).distance), Double.valueOf(((CellPair2) right).distance));
            case 10:
                // Tower clusters: the largest cluster first.
                return ComparisonsKt.compareValues(Integer.valueOf(((List) right).size()), Integer.valueOf(((List) left).size()));
            case 11:
                // Missing-neighbour candidates: the most samples within 6 dB first.
                return ComparisonsKt.compareValues((Integer) ((Map.Entry) right).getValue(), (Integer) ((Map.Entry) left).getValue());
            case 12:
                // Reference-signal clashes: the pair breaking the most rules first.
                return ComparisonsKt.compareValues(Integer.valueOf(((CellPair3) right).items.size()), Integer.valueOf(((CellPair3) left).items.size()));
            case 13:
                // Same-PCI collisions: the closest pair first.
                return ComparisonsKt.compareValues(Double.valueOf(((CellPair3) left).value), Double.valueOf(((CellPair3) right).value));
            case 14:
                // Best-band table: the band with the most samples first.
                return ComparisonsKt.compareValues(Integer.valueOf(((CarrierSample) right).samples), Integer.valueOf(((CarrierSample) left).samples));
            case 15: {
                // Band -> {level sum, count}: the strongest average first.
                double[] r = (double[]) ((Map.Entry) right).getValue();
                double[] l = (double[]) ((Map.Entry) left).getValue();
                return ComparisonsKt.compareValues(Double.valueOf(r[0] / r[1]), Double.valueOf(l[0] / l[1]));
            }
            case 16:
                // Per-band table: by band number.
                return ComparisonsKt.compareValues((Integer) ((Map.Entry) left).getKey(), (Integer) ((Map.Entry) right).getKey());
            case 17: {
                // Worst serving cells: share of poor samples weighted by the samples on the cell,
                // that is the number of poor samples, largest first.
                CellScore r = (CellScore) right;
                CellScore l = (CellScore) left;
                return ComparisonsKt.compareValues(Double.valueOf(r.poorPct * r.samples), Double.valueOf(l.poorPct * l.samples));
            }
            case 18: {
                // Simulated coverage (cell, area before, area after): the biggest change first.
                kotlin.Triple r = (kotlin.Triple) right;
                kotlin.Triple l = (kotlin.Triple) left;
                return ComparisonsKt.compareValues(Double.valueOf(Math.abs(((Number) r.getThird()).doubleValue() - ((Number) r.getSecond()).doubleValue())),
                        Double.valueOf(Math.abs(((Number) l.getThird()).doubleValue() - ((Number) l.getSecond()).doubleValue())));
            }
            case 20:
                // Signalling messages: in time order.
                return ComparisonsKt.compareValues(Long.valueOf(((SignalSample2) left).time), Long.valueOf(((SignalSample2) right).time));
            case 22:
                // Mod 3 and A3 markers: in time order.
                return ComparisonsKt.compareValues(Long.valueOf(((TimedNote) left).timeMillis), Long.valueOf(((TimedNote) right).timeMillis));
            case 23:
                // Cells sheet: the cell with the most samples first.
                return ComparisonsKt.compareValues(Integer.valueOf(((Bucket) ((Map.Entry) right).getValue()).count), Integer.valueOf(((Bucket) ((Map.Entry) left).getValue()).count));
            case 24:
                // Gemini model names: released models before "preview" ones; ChainedComparator 2
                // then puts the highest name first.
                return ComparisonsKt.compareValues(Boolean.valueOf(((String) left).contains("preview")), Boolean.valueOf(((String) right).contains("preview")));
            case 27:
                // Worst handover pairs: the pair with the most bad handovers first.
                return ComparisonsKt.compareValues(Integer.valueOf(((List) ((Map.Entry) right).getValue()).size()), Integer.valueOf(((List) ((Map.Entry) left).getValue()).size()));
            case 28:
            default:
                // Stronger cells after wrong-cell changes: the most frequent first.
                return ComparisonsKt.compareValues(Integer.valueOf(((List) ((Map.Entry) right).getValue()).size()), Integer.valueOf(((List) ((Map.Entry) left).getValue()).size()));
        }
    }
}
