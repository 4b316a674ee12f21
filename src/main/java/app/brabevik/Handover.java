/*
 * Records one handover: its time, target, source PCI, carrier, sample count, and optional level
 * and SINR offsets. Duration, description and the two ranks stay writable so they can be filled in
 * after construction and read through the getters.
 */
package app.brabevik;

import kotlin.jvm.internal.Intrinsics;

/** A handover event. */
public final class Handover {
        public final long timestamp;
        public       long duration;
        public final String target;
        /**
         * Both offsets are boxed and may be null, so callers must check them before unboxing.
         */
        public final Double rsrpOffset;
        public final Double sinrOffset;
        public final int   fromPci;
        public final int   earfcn;
        public final int   samples;
        public String description;
        public int    bestRank;
        public int    rank;

        public Handover(long timestamp, long duration, String to, Double rsrpOffset, Double sinrOffset, int fromPci, int earfcn, int samples) {
            Intrinsics.checkNotNullParameter(to, "to");
            this.timestamp  = timestamp;
            this.duration   = duration;
            this.target     = to;
            this.rsrpOffset = rsrpOffset;
            this.sinrOffset = sinrOffset;
            this.fromPci    = fromPci;
            this.earfcn     = earfcn;
            this.samples    = samples;
            // description starts empty rather than null, so getDescription returns a string until
            // something else is assigned.
            this.description = "";
            // Both ranks start at Integer.MAX_VALUE, which sorts after every real rank in
            // ascending order until a value is set.
            this.bestRank   = Integer.MAX_VALUE;
            this.rank       = Integer.MAX_VALUE;
        }

        public final int getRank() {
            return this.rank;
        }

        public final String getDescription() {
            return this.description;
        }

        public final int getFromPci() {
            return this.fromPci;
        }

        public final int getSamples() {
            return this.samples;
        }

        public final long getTimestamp() {
            return this.timestamp;
        }

        public final String getTarget() {
            return this.target;
        }
    }
