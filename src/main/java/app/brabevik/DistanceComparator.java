package app.brabevik;

import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;

/** Orders by how far each sample is from a time instant (closest first). */
public final class DistanceComparator implements Comparator {
        public final long instant;

        public DistanceComparator(long instant) {
            this.instant = instant;
        }

        @Override
        public final int compare(Object left, Object right) {
            // Both sides use the absolute gap, so before or after the instant does not matter.
            // With instant 1000, samples at 900 and 1100 both have gap 100.
            long abs = Math.abs(((SignalSample2) left).time - this.instant);
            return ComparisonsKt.compareValues(abs, Math.abs(((SignalSample2) right).time - this.instant));
        }
    }
