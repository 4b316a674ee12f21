/*
 * Holds a fixed table of LTE bands, one SignalStats per band, in rising band-number order. The
 * EARFCN ranges in the third and fourth columns rise without overlapping, though gaps are left
 * between some bands, so a channel number can fall in no band at all. For bands 38 to 43 the
 * second and fifth columns are equal.
 */
package app.brabevik;

import java.util.List;

/**
 * The class is abstract and has only static content, so the table is reached through
 * BandTable.BANDS without creating an instance.
 */
public abstract class BandTable {

    /** LTE bands with their frequencies (MHz) and EARFCN ranges. */
    public static final List<SignalStats> BANDS = kotlin.collections.CollectionsKt.listOf(new SignalStats[]{
        new SignalStats(1,  2110.0,     0,   599, 1920.0),
        new SignalStats(2,  1930.0,   600,  1199, 1850.0),
        new SignalStats(3,  1805.0,  1200,  1949, 1710.0),
        new SignalStats(4,  2110.0,  1950,  2399, 1710.0),
        new SignalStats(5,   869.0,  2400,  2649,  824.0),
        new SignalStats(7,  2620.0,  2750,  3449, 2500.0),
        new SignalStats(8,   925.0,  3450,  3799,  880.0),
        new SignalStats(12,  729.0,  5010,  5179,  699.0),
        new SignalStats(13,  746.0,  5180,  5279,  777.0),
        new SignalStats(17,  734.0,  5730,  5849,  704.0),
        new SignalStats(18,  860.0,  5850,  5999,  815.0),
        new SignalStats(19,  875.0,  6000,  6149,  830.0),
        new SignalStats(20,  791.0,  6150,  6449,  832.0),
        new SignalStats(25, 1930.0,  8040,  8689, 1850.0),
        new SignalStats(26,  859.0,  8690,  9039,  814.0),
        new SignalStats(28,  758.0,  9210,  9659,  703.0),
        new SignalStats(38, 2570.0, 37750, 38249, 2570.0),
        new SignalStats(39, 1880.0, 38250, 38649, 1880.0),
        new SignalStats(40, 2300.0, 38650, 39649, 2300.0),
        new SignalStats(41, 2496.0, 39650, 41589, 2496.0),
        new SignalStats(42, 3400.0, 41590, 43589, 3400.0),
        new SignalStats(43, 3600.0, 43590, 45589, 3600.0),
        new SignalStats(66, 2110.0, 66436, 67335, 1710.0)
    });
}
