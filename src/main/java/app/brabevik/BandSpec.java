/*
 * Pairs a band number with a technology tag and gives a display label and a nominal centre
 * frequency for that pair. Equality and hashing use both fields, so the same band number under two
 * tags gives two distinct keys.
 */
package app.brabevik;

public final class BandSpec {
    public final String tech;
    public final int band;

    public BandSpec(int band, String tech) {
        this.tech = tech;
        this.band = band;
    }

    /**
     * The label is the band number preceded by a tag-dependent prefix.
     */
    public final String label() {
        return (tech.equals("") ? "" : "") + band;
    }

    /** Nominal centre frequency (MHz); 0 when unknown. */
    public final int centerFrequency() {
        int band = this.band;
        // One of two lookup tables is chosen by comparing tech with a fixed string. Band numbers
        // not listed in the chosen table fall to the default and give 0.
        if (tech.equals("")) {
            switch (band) {
                case 1: return 2100;
                case 3: return 1800;
                case 5: return 870;
                case 20: return 800;
                case 28: return 780;
                case 38: return 2600;
                case 71: return 620;
                case 7: return 2650;
                case 8: return 940;
                case 40: return 2350;
                case 41: return 2550;
                case 77: return 3700;
                case 78: return 3500;
                case 79: return 4700;
                default: return 0;
            }
        }
        switch (band) {
            case 1: return 2100;
            case 2: return 1950;
            case 3: return 1800;
            case 4: return 2150;
            case 5: return 870;
            case 7: return 2650;
            case 8: return 940;
            // Bands 12, 13 and 17 share 730 MHz, and bands 5, 18, 19 and 26 share 870 MHz, so
            // these frequencies are not unique to one band.
            case 12:
            case 13:
                return 730;
            case 17: return 730;
            case 18:
            case 19:
                return 870;
            case 20: return 800;
            case 25: return 1950;
            case 26: return 870;
            case 28: return 780;
            case 38: return 2600;
            case 40: return 2350;
            case 41: return 2550;
            case 42: return 3500;
            case 43: return 3700;
            case 48: return 3600;
            case 66: return 2150;
            case 71: return 620;
            case 85: return 730;
            default: return 0;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof BandSpec) {
            BandSpec other = (BandSpec) o;
            if (other.tech.equals(tech) && other.band == band) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Combines the same two fields that equals compares, so equal specs always hash alike.
        return tech.hashCode() * 31 + band;
    }
}
