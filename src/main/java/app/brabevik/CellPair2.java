package app.brabevik;

/** A pair of sites with the distance between them. */
public final class CellPair2 {
        public final Site a;
        public final Site b;
        public final double distance;

        public CellPair2(Site a, Site b, double distance) {
            // Only a is checked for null. b is stored as given.
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(a, "a");
            this.a = a;
            this.b = b;
            this.distance = distance;
        }
    }
