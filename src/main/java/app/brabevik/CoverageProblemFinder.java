/*
 * Scans a drive-test recording for radio problems and explains them in a text report. Located
 * samples, outages and cell changes are dropped into square bins on a flat grid anchored at the
 * first located sample. Each bin gets one cause from fixed thresholds, and touching bins of the
 * same cause are flood-filled into ranked areas. One call to buildReport publishes the areas in
 * the shared volatile worstAreas and fills the shared OverlayData with coloured map squares and a
 * legend. analyzeWorstAreas runs the same pass at 50 m bins, then puts the earlier overlay state
 * back so only the area list changes.
 */
package app.brabevik;

import android.graphics.Color;
import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.TuplesKt;

public final class CoverageProblemFinder {
    /**
     * Display names keyed by the cause codes 1 to 5 that buildReport stores as each bin's mode; 0
     * means no problem and has no entry.
     */
    public static final Map<Integer, String> causeNames = MapsKt.mapOf(new Pair[]{
        new Pair(1, "Coverage hole"),
        new Pair(2, "Pilot pollution"),
        new Pair(3, "Interference"),
        new Pair(4, "Overshoot"),
        new Pair(5, "Late handover / missing neighbour")
    });
    /**
     * Map colours per cause code with alpha 170 of 255, so the squares are semi-transparent over
     * the map; the legend and heat squares both read from here.
     */
    public static final Map<Integer, Integer> causeColors = MapsKt.mapOf(new Pair[]{
        new Pair(1, Color.argb(170, 230, 40, 50)),
        new Pair(2, Color.argb(170, 255, 140, 0)),
        new Pair(3, Color.argb(170, 160, 60, 210)),
        new Pair(4, Color.argb(170, 40, 120, 240)),
        new Pair(5, Color.argb(170, 240, 200, 20))
    });
    /**
     * Score multipliers per cause code; an area's bin count is multiplied by its weight, so a
     * coverage hole (3.0) outweighs an equally large late-handover area (1.5).
     */
    public static final Map<Integer, Double> causeWeights = MapsKt.mapOf(new Pair[]{
        new Pair(1, 3.0),
        new Pair(2, 2.0),
        new Pair(3, 2.0),
        new Pair(4, 2.0),
        new Pair(5, 1.5)
    });
    /**
     * Advice text per cause code, shown at the end of each map-square popup and after each ranked
     * area in the report.
     */
    public static final Map<Integer, String> causeAdvice = MapsKt.mapOf(new Pair[]{
        new Pair(1, "Raise power or uptilt the serving sector toward this area, or add a site. Check the sector's azimuth points here."),
        new Pair(2, "Make one cell dominant: downtilt or turn away the weakest overlapping sectors (the ones listed), keep the best server."),
        new Pair(3, "Level is fine, quality is bad: check same-carrier overlap and PCI mod 3 / mod 30 clashes between the listed cells."),
        new Pair(4, "The serving sector reaches past a closer site: downtilt it, or lower its power."),
        new Pair(5, "A neighbour is stronger but the phone stays: add or fix the neighbour relation, or lower A3 offset / time-to-trigger.")
    });
    /**
     * Replaced as a whole by buildReport with the ranked area list and never changed in place;
     * volatile so a reader on another thread sees the latest list.
     */
    public static volatile List<WorstArea> worstAreas = CollectionsKt.emptyList();

    /**
     * Returns the empty string rather than null for a code outside 1 to 5, such as 0.
     */
    public static String getAdvice(int i) {
        String advice = causeAdvice.get(i);
        return advice == null ? "" : advice;
    }

    /**
     * Falls back to "?" for a code without a name, such as the no-problem mode 0.
     */
    public static String getCauseName(int i) {
        String name = causeNames.get(i);
        return name == null ? "?" : name;
    }

    /**
     * The third argument d is the bin edge length in metres. Returns the report text and, as a
     * side effect, replaces worstAreas and the OverlayData rectangles, legend, summary and loaded
     * flag.
     */
    public static String buildReport(DriveTestReport recording, List<Site> sites, double d) {
        Intrinsics.checkNotNullParameter(recording, "d");
        Intrinsics.checkNotNullParameter(sites, "sites");
        // Only samples with a position and a valid level take part
        ArrayList<CellSnapshot2> pointLocations = new ArrayList<>();
        for (Object obj : (Iterable) recording.readings) {
            CellSnapshot2 sample = (CellSnapshot2) obj;
            if (sample.lat != null && sample.lon != null && CellAnalysis2.isValidSignal(sample.rsrp)) {
                pointLocations.add(sample);
            }
        }
        // Below 20 usable samples nothing is binned and the shared state is left untouched; the
        // message embeds the count, e.g. 7 gives "Not enough GPS samples in this recording (7).
        // Record a drive test with GPS."
        if (pointLocations.size() < 20) {
            return ViewUtilsKt.concatStringIntString(pointLocations.size(), "Not enough GPS samples in this recording (", "). Record a drive test with GPS.");
        }
        // The first located sample becomes the grid origin; every bin row and column, and every
        // centre converted back to degrees, is relative to it.
        Double firstLat = ((CellSnapshot2) CollectionsKt.first(pointLocations)).lat;
        Intrinsics.checkNotNull(firstLat);
        double doubleValue = firstLat;
        Double firstLon = ((CellSnapshot2) CollectionsKt.first(pointLocations)).lon;
        Intrinsics.checkNotNull(firstLon);
        double doubleValue3 = firstLon;
        // Cosine of the origin latitude; one degree of longitude spans 111320 × cosLat metres, so
        // east-west distances are scaled by it both when binning and when turning columns back
        // into longitudes.
        double dMax = Math.cos(Math.toRadians(doubleValue));
        HashMap<Long, CellState> bins = new HashMap<>();
        ArrayList<Site> sitesWithPci = new ArrayList<>();
        for (Site site : sites) {
            if (site.pci != null) {
                sitesWithPci.add(site);
            }
        }
        // Groups sites by PCI so a sample's serving PCI can be matched to every sector that uses
        // it; lists exist only once a site has been added, so none is empty.
        LinkedHashMap<Integer, List<Site>> sitesByPci = new LinkedHashMap<>();
        for (Site site : sitesWithPci) {
            Integer pci = site.pci;
            List<Site> list = sitesByPci.get(pci);
            if (list == null) {
                list = new ArrayList<>();
                sitesByPci.put(pci, list);
            }
            list.add(site);
        }
        // Reused output buffer for Location.distanceBetween, which writes the distance in metres
        // into element 0.
        float[] fArr = new float[2];
        for (CellSnapshot2 locationSample : pointLocations) {
            Double point = locationSample.lat;
            Intrinsics.checkNotNull(point);
            double doubleValue4 = point;
            Double da = locationSample.lon;
            Intrinsics.checkNotNull(da);
            // Per bin, bigCount counts level samples and ratio sums their RSRP, so ratio /
            // bigCount is the bin's mean RSRP later on.
            CellState cellStateBinFor = binFor(doubleValue, d, doubleValue3, dMax, bins, doubleValue4, da);
            cellStateBinFor.bigCount++;
            cellStateBinFor.ratio += (double) locationSample.rsrp;
            // sinr is summed into scale and averaged as the SINR figure. Samples without a
            // valid value are left out of that average only.
            if (CellAnalysis2.isValidSignal(locationSample.sinr)) {
                cellStateBinFor.maxCount++;
                cellStateBinFor.scale += (double) locationSample.sinr;
            }
            HashMap cellCache = cellStateBinFor.cache;
            Integer cellKey = locationSample.pci;
            Integer newValue = 1;
            IntPlus merge = IntPlus.PLUS;
            // Folds a 1 into the entry for this sample's serving PCI; the values are read later as
            // how often each PCI served, to pick the dominant serving cell.
            cellCache.merge(cellKey, newValue, new OpDispatcher(7));
            // Same-carrier neighbours within 6 dB of the serving cell
            ArrayList<Triple> sameChannel = new ArrayList<>();
            for (Object obj : (Iterable) locationSample.neighbours) {
                Triple triple = (Triple) obj;
                // Triples are read as (PCI, EARFCN, RSRP). A neighbour qualifies on the serving
                // EARFCN, with a different PCI, above -110 dBm and no more than 6 dB below the
                // serving level: serving -90 admits a neighbour at -95 but not at -97.
                if (((Number) triple.getSecond()).intValue() == locationSample.earfcn && ((Number) triple.getFirst()).intValue() != locationSample.pci
                        && ((Number) triple.getThird()).intValue() > -110 && ((Number) triple.getThird()).intValue() >= locationSample.rsrp - 6) {
                    sameChannel.add(triple);
                }
            }
            // Two or more such rivals in one sample count as a pilot-pollution sample in rows, and
            // each rival PCI is tallied in names.
            if (sameChannel.size() >= 2) {
                cellStateBinFor.rows++;
                for (Triple triple : sameChannel) {
                    HashMap names = cellStateBinFor.names;
                    Object neighbourPci = triple.getFirst();
                    Integer one = 1;
                    names.merge(neighbourPci, one, new OpDispatcher(8));
                }
            }
            // Neighbours at least 6 dB stronger than the serving cell
            ArrayList<Triple> baited = new ArrayList<>();
            for (Object obj : (Iterable) locationSample.neighbours) {
                Triple triple = (Triple) obj;
                // Any neighbour on any carrier at least 6 dB above the serving level counts:
                // serving -105 with a neighbour at -99 qualifies. Its PCI goes into the same names
                // tally used by the pollution test.
                if (((Number) triple.getFirst()).intValue() != locationSample.pci && ((Number) triple.getThird()).intValue() >= locationSample.rsrp + 6) {
                    baited.add(triple);
                }
            }
            if (!baited.isEmpty()) {
                // cols counts samples in which the phone stayed on a clearly weaker cell.
                cellStateBinFor.cols++;
                for (Triple triple2 : baited) {
                    HashMap names = cellStateBinFor.names;
                    Object neighbourPci = triple2.getFirst();
                    Integer one = 1;
                    names.merge(neighbourPci, one, new OpDispatcher(9));
                }
            }
            // The overshoot check runs only when a site file is loaded and the serving PCI appears
            // in it; other samples add nothing to offset or minIndex.
            if (!sites.isEmpty() && sitesByPci.containsKey(locationSample.pci)) {
                List<Site> list3 = sitesByPci.get(locationSample.pci);
                Intrinsics.checkNotNull(list3);
                Iterator<Site> iteratorIterator = list3.iterator();
                if (!iteratorIterator.hasNext()) {
                    throw new NoSuchElementException();
                }
                // Shortest distance from the sample to any sector carrying the serving PCI, taking
                // the minimum when several sites reuse the PCI.
                Site site2 = iteratorIterator.next();
                Location.distanceBetween(locationSample.getLat(), locationSample.getLon(), site2.lat, site2.lon, fArr);
                double doubleValue6 = fArr[0];
                while (iteratorIterator.hasNext()) {
                    Site site3 = iteratorIterator.next();
                    Location.distanceBetween(locationSample.getLat(), locationSample.getLon(), site3.lat, site3.lon, fArr);
                    doubleValue6 = Math.min(doubleValue6, fArr[0]);
                }
                Iterator<Site> iteratorIterator2 = sites.iterator();
                if (!iteratorIterator2.hasNext()) {
                    throw new NoSuchElementException();
                }
                // Shortest distance from the sample to any loaded site whatever its PCI; sites is
                // known to be non-empty from the check above.
                Site site4 = iteratorIterator2.next();
                Location.distanceBetween(locationSample.getLat(), locationSample.getLon(), site4.lat, site4.lon, fArr);
                double doubleValue8 = fArr[0];
                while (iteratorIterator2.hasNext()) {
                    Site site5 = iteratorIterator2.next();
                    Location.distanceBetween(locationSample.getLat(), locationSample.getLon(), site5.lat, site5.lon, fArr);
                    doubleValue8 = Math.min(doubleValue8, fArr[0]);
                }
                // offset counts samples where the overshoot test could be run, and serves as the
                // denominator of the overshoot share.
                cellStateBinFor.setOffset(cellStateBinFor.offset + 1);
                // A sample counts as overshoot when its serving site is over 1.6 times as far as
                // the nearest site and more than 600 m away: serving at 1000 m with the nearest
                // site at 500 m gives 1000 > 800 and 1000 > 600, so it counts.
                if (doubleValue6 > doubleValue8 * 1.6d && doubleValue6 > 600.0d) {
                    cellStateBinFor.setMinIndex(cellStateBinFor.minIndex + 1);
                }
            }
        }
        // Outages with a position mark their bin in step; such a bin is classed as a hole even if
        // it holds no level samples.
        for (Object obj : (List) recording.outages) {
            Outage outage = (Outage) obj;
            Double point2 = outage.lat;
            if (point2 != null && outage.lon != null) {
                CellState cellStateBinFor2 = binFor(doubleValue, d, doubleValue3, dMax, bins, point2, outage.lon);
                cellStateBinFor2.setStep(cellStateBinFor2.step + 1);
            }
        }
        // Cell changes with a position are counted per bin in cursor; the classification below
        // does not read that count.
        for (Object obj : (List) recording.cellChanges) {
            CellChange cellChange = (CellChange) obj;
            Double point3 = cellChange.lat;
            if (point3 != null && cellChange.lon != null) {
                CellState cellStateBinFor3 = binFor(doubleValue, d, doubleValue3, dMax, bins, point3, cellChange.lon);
                cellStateBinFor3.setCursor(cellStateBinFor3.getCursor() + 1);
            }
        }
        // Modes: 1 hole, 2 pollution, 3 interference, 4 overshoot, 5 late handover, 0 none
        for (CellState cellState : bins.values()) {
            // Bins with fewer than two samples and no outage are skipped, so a single reading
            // cannot flag a square.
            if (cellState.getBigCount() < 2 && cellState.step == 0) {
                continue;
            }
            // A bin holding only outages has no samples and is treated as -140 dBm; meanSinr stays
            // NaN when no sample had a valid SINR.
            double meanRsrp = cellState.getBigCount() > 0 ? cellState.getRatio() / cellState.getBigCount() : -140.0d;
            double meanSinr = cellState.getMaxCount() > 0 ? cellState.scale / cellState.getMaxCount() : Double.NaN;
            int value2;
            // The checks run in priority order and the first match wins. A bin at -112 dBm with
            // heavy pollution is still a hole; a bin of 10 samples at -95 dBm with 4 polluted
            // samples (4 ≥ 3) and mean SINR 3 is pollution, with unknown SINR passing that SINR
            // limit too.
            if (meanRsrp < -110.0d || cellState.step > 0) {
                value2 = 1;
            } else if (cellState.getBigCount() > 0 && cellState.rows >= cellState.getBigCount() * 0.3d && (Double.isNaN(meanSinr) || meanSinr < 5.0d)) {
                value2 = 2;
            } else if (cellState.offset > 0 && cellState.minIndex >= cellState.offset * 0.5d && (Double.isNaN(meanSinr) || meanSinr < 8.0d)) {
                value2 = 4;
            } else if (cellState.getBigCount() > 0 && cellState.cols >= cellState.getBigCount() * 0.3d && meanRsrp < -100.0d) {
                value2 = 5;
            } else if (!Double.isNaN(meanSinr) && meanSinr < 0.0d && meanRsrp >= -100.0d) {
                value2 = 3;
            } else {
                value2 = 0;
            }
            cellState.setMode(value2);
        }
        // Join neighbouring bins of the same mode into areas
        HashSet<Long> hashSet = new HashSet<>();
        ArrayList<WorstArea> arrayList = new ArrayList<>();
        // Each unvisited problem bin seeds a breadth-first flood fill; hashSet holds the keys of
        // bins already placed in an area, so each bin joins at most one.
        for (Map.Entry<Long, CellState> entry : bins.entrySet()) {
            long jLongValue = ((Number) entry.getKey()).longValue();
            CellState cellState2 = entry.getValue();
            if (cellState2.getMode() != 0 && !hashSet.contains(jLongValue)) {
                ArrayDeque arrayDeque = new ArrayDeque();
                arrayDeque.add(cellState2);
                hashSet.add(jLongValue);
                ArrayList<CellState> arrayList2 = new ArrayList<>();
                while (!arrayDeque.isEmpty()) {
                    CellState cellState3 = (CellState) arrayDeque.removeFirst();
                    arrayList2.add(cellState3);
                    // Walks the eight surrounding cells and skips the bin itself, so areas connect
                    // through edges and diagonals.
                    for (int i = -1; i < 2; i++) {
                        for (int i2 = -1; i2 < 2; i2++) {
                            if (i != 0 || i2 != 0) {
                                // Rebuilds a neighbour's key in the same row × 1000000 + column
                                // form as binFor, with zoom and tileCount in the row and column
                                // roles.
                                long j = (cellState3.zoom + i) * 1000000L + (cellState3.tileCount + i2);
                                CellState cellState4 = bins.get(j);
                                // Only bins of the seed's cause join; hashSet.add returning false
                                // keeps a bin from being queued twice.
                                if (cellState4 != null && cellState4.getMode() == cellState2.getMode() && hashSet.add(j)) {
                                    arrayDeque.add(cellState4);
                                }
                            }
                        }
                    }
                }
                int s = 0;
                for (CellState cellState5 : arrayList2) {
                    s += cellState5.getBigCount();
                }
                // An area made only of outage bins has no level samples; s is raised to 1 so the
                // sums below never divide by zero.
                boolean noLevelSamples = s < 1;
                if (s < 1) {
                    s = 1;
                }
                double s2 = 0.0;
                for (CellState cellState6 : arrayList2) {
                    s2 += cellState6.getRatio();
                }
                // Mean over all samples of the area, not the mean of the bin means. Areas without
                // level samples count as -140.
                double s3 = noLevelSamples ? -140.0d : s2 / s;
                int s4 = 0;
                for (CellState cellState7 : arrayList2) {
                    s4 += cellState7.getMaxCount();
                }
                double dSum;
                if (s4 > 0) {
                    double sinrTotal = 0.0;
                    for (CellState cellState8 : arrayList2) {
                        sinrTotal += cellState8.scale;
                    }
                    // Pooled SINR mean over all valid SINR samples of the area, NaN when there
                    // were none.
                    dSum = sinrTotal / s4;
                } else {
                    dSum = Double.NaN;
                }
                HashMap servingCounts = new HashMap();
                HashMap neighbourCounts = new HashMap();
                // Merges each bin's serving-PCI and neighbour-PCI tallies into area-wide tallies.
                for (CellState cellState9 : arrayList2) {
                    for (Object obj : cellState9.cache.entrySet()) {
                        Map.Entry entry2 = (Map.Entry) obj;
                        int value5 = ((Number) entry2.getKey()).intValue();
                        int value6 = ((Number) entry2.getValue()).intValue();
                        Integer key = value5;
                        Integer count = value6;
                        servingCounts.merge(key, count, new OpDispatcher(10));
                    }
                    for (Object obj : cellState9.names.entrySet()) {
                        Map.Entry entry3 = (Map.Entry) obj;
                        int value7 = ((Number) entry3.getKey()).intValue();
                        int value8 = ((Number) entry3.getValue()).intValue();
                        Integer key2 = value7;
                        Integer count2 = value8;
                        PlusFunction8 plus = PlusFunction8.PLUS;
                        neighbourCounts.merge(key2, count2, new OpDispatcher(11));
                    }
                }
                ArrayList<Integer> arrayList3 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(arrayList2, 10));
                for (CellState cellState10 : arrayList2) {
                    arrayList3.add(Integer.valueOf(cellState10.zoom));
                }
                // Mean row and column of the area's bins, used to place its marker at the area's
                // centre.
                double dAverage = CollectionsKt.averageOfInt(arrayList3);
                ArrayList<Integer> arrayList4 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(arrayList2, 10));
                for (CellState cellState11 : arrayList2) {
                    arrayList4.add(Integer.valueOf(cellState11.tileCount));
                }
                double dAverage2 = CollectionsKt.averageOfInt(arrayList4);
                int mode = cellState2.getMode();
                int size = arrayList2.size();
                // Adds 0.5 to reach the middle of a bin, converts bins to metres and then to
                // degrees. With d = 50 and mean row 2 this is 2.5 × 50 / 111320 ≈ 0.00112 degrees
                // north of the origin; longitude also divides by cosLat.
                double dAverage3 = (dAverage + 0.5d) * d / 111320.0d + doubleValue;
                double doubleValue9 = (dAverage2 + 0.5d) * d / (dMax * 111320.0d) + doubleValue3;
                Iterator<CellState> it2 = arrayList2.iterator();
                if (!it2.hasNext()) {
                    throw new NoSuchElementException();
                }
                CellState cellState12 = it2.next();
                // Worst bin mean RSRP of the area, each bin mean cut to an int, with sample-free
                // bins counting as -140.
                int ratio = cellState12.getBigCount() > 0 ? (int) (cellState12.getRatio() / cellState12.getBigCount()) : -140;
                while (it2.hasNext()) {
                    CellState cellState13 = it2.next();
                    ratio = Math.min(ratio, cellState13.getBigCount() > 0 ? (int) (cellState13.getRatio() / cellState13.getBigCount()) : -140);
                }
                // Most frequent serving PCI of the area
                Iterator it3 = servingCounts.entrySet().iterator();
                Object next = it3.hasNext() ? it3.next() : null;
                if (next != null && it3.hasNext()) {
                    int value9 = ((Number) ((Map.Entry) next).getValue()).intValue();
                    do {
                        Object next2 = it3.next();
                        int value10 = ((Number) ((Map.Entry) next2).getValue()).intValue();
                        if (value9 < value10) {
                            value9 = value10;
                            next = next2;
                        }
                    } while (it3.hasNext());
                }
                Map.Entry entry4 = (Map.Entry) next;
                int servingPci = entry4 != null ? ((Number) entry4.getKey()).intValue() : -1;
                Iterable neighbourEntries = neighbourCounts.entrySet();
                Intrinsics.checkNotNullExpressionValue(neighbourEntries, "<get-entries>(...)");
                ArrayList competing = new ArrayList();
                // Keeps every neighbour PCI except the area's top serving PCI; the top serving PCI
                // is found again per entry with the same scan as above, so the result matches
                // servingPci.
                for (Object obj : neighbourEntries) {
                    Integer key = (Integer) ((Map.Entry) obj).getKey();
                    Iterator it4 = servingCounts.entrySet().iterator();
                    Object next3 = it4.hasNext() ? it4.next() : null;
                    if (next3 != null && it4.hasNext()) {
                        int value11 = ((Number) ((Map.Entry) next3).getValue()).intValue();
                        do {
                            Object next4 = it4.next();
                            int value12 = ((Number) ((Map.Entry) next4).getValue()).intValue();
                            if (value11 < value12) {
                                value11 = value12;
                                next3 = next4;
                            }
                        } while (it4.hasNext());
                    }
                    Map.Entry entry5 = (Map.Entry) next3;
                    int topServing = entry5 != null ? ((Number) entry5.getKey()).intValue() : -1;
                    if (key == null || key.intValue() != topServing) {
                        competing.add(obj);
                    }
                }
                // Orders the remaining neighbours with SortComparator(4) and keeps at most three
                // as the listed competing PCIs.
                Iterable topCompeting = CollectionsKt.take(CollectionsKt.sortedWith(competing, new SortComparator(4)), 3);
                ArrayList collection = new ArrayList(CollectionsKt.collectionSizeOrDefault(topCompeting, 10));
                for (Object obj : topCompeting) {
                    Object key = ((Map.Entry) obj).getKey();
                    Intrinsics.checkNotNullExpressionValue(key, "<get-key>(...)");
                    collection.add(Integer.valueOf(((Number) key).intValue()));
                }
                double binTotal = arrayList2.size();
                Double weight = causeWeights.get(cellState2.getMode());
                double weighted = binTotal * (weight != null ? weight.doubleValue() : 1.0d);
                // Score is bins × cause weight, raised by 1 for every 20 dB the mean falls below
                // -100: a 4-bin hole at -120 dBm scores 4 × 3 × (1 + 1) = 24, while an area at -95
                // dBm keeps factor 1.
                double score = (Math.max(0.0d, (-100.0d - s3) / 20.0d) + 1.0d) * weighted;
                arrayList.add(new WorstArea(mode, size, dAverage3, doubleValue9, s3, ratio, dSum, servingPci, collection, score));
            }
        }
        if (arrayList.size() > 1) {
            // Areas are ordered with SortComparator(3) before publishing, and the report lists
            // them in that order.
            CollectionsKt.sortWith(arrayList, new SortComparator(3));
        }
        // Published as one new list, so readers of worstAreas never see a partly built list.
        worstAreas = CollectionsKt.toList(arrayList);
        // Bin edge in degrees of latitude and of longitude, used as the size of each map
        // rectangle.
        double d3 = d / 111320.0d;
        double d6 = d / (dMax * 111320.0d);
        Map map4 = MapsKt.mapOf(TuplesKt.to(1, "H"), TuplesKt.to(2, "P"), TuplesKt.to(3, "I"), TuplesKt.to(4, "O"), TuplesKt.to(5, "L"));
        Iterable binValues = bins.values();
        Intrinsics.checkNotNullExpressionValue(binValues, "<get-values>(...)");
        ArrayList<CellState> problemBins = new ArrayList<>();
        for (Object obj : binValues) {
            if (((CellState) obj).getMode() != 0) {
                problemBins.add((CellState) obj);
            }
        }
        // One map rectangle per problem bin, with its own averages and PCIs rather than the
        // area's.
        ArrayList heatRects = new ArrayList(CollectionsKt.collectionSizeOrDefault(problemBins, 10));
        for (CellState cellState15 : problemBins) {
            double dAverage4 = cellState15.getBigCount() > 0 ? cellState15.getRatio() / cellState15.getBigCount() : Double.NaN;
            double dAverage5 = cellState15.getMaxCount() > 0 ? cellState15.scale / cellState15.getMaxCount() : Double.NaN;
            Iterator it7 = cellState15.cache.entrySet().iterator();
            Object next5 = it7.hasNext() ? it7.next() : null;
            if (next5 != null && it7.hasNext()) {
                int value13 = ((Number) ((Map.Entry) next5).getValue()).intValue();
                do {
                    Object next6 = it7.next();
                    int value14 = ((Number) ((Map.Entry) next6).getValue()).intValue();
                    if (value13 < value14) {
                        value13 = value14;
                        next5 = next6;
                    }
                } while (it7.hasNext());
            }
            Map.Entry resolved = (Map.Entry) next5;
            int servingPci = resolved != null ? ((Number) resolved.getKey()).intValue() : -1;
            Iterable nameEntries = cellState15.names.entrySet();
            Intrinsics.checkNotNullExpressionValue(nameEntries, "<get-entries>(...)");
            ArrayList list4 = new ArrayList();
            for (Object obj : nameEntries) {
                Integer key = (Integer) ((Map.Entry) obj).getKey();
                // Neighbours equal to the bin's most frequent serving PCI are dropped; up to three
                // of the rest are kept after ordering by SortComparator(5).
                if (key == null || key.intValue() != servingPci) {
                    list4.add(obj);
                }
            }
            Iterable list5 = CollectionsKt.take(CollectionsKt.sortedWith(list4, new SortComparator(5)), 3);
            ArrayList list6 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list5, 10));
            for (Object obj : list5) {
                list6.add((Integer) ((Map.Entry) obj).getKey());
            }
            Object name = causeNames.get(cellState15.getMode());
            // Bin size is cut to whole metres for display, e.g. 37.5 shows as 37.
            int binSize = (int) d;
            String sinrText = "-";
            String rsrpText = Double.isNaN(dAverage4) ? "-" : CellAnalysis2.formatOneDecimal(dAverage4);
            if (!Double.isNaN(dAverage5)) {
                sinrText = CellAnalysis2.formatOneDecimal(dAverage5);
            }
            // The PCI line is left out when the bin has no serving tally, in which case servingPci
            // is -1.
            String pciText = servingPci >= 0
                    ? "serving PCI " + servingPci
                    + (list6.isEmpty() ? "" : ", competing PCI ".concat(CollectionsKt.joinToString(list6, ", ", "", "", -1, "...", null)))
                    + "\n" : "";
            String advice = causeAdvice.get(cellState15.getMode());
            if (advice == null) {
                advice = "";
            }
            StringBuilder sb2 = new StringBuilder();
            sb2.append(name);
            sb2.append("  (");
            sb2.append(binSize);
            sb2.append(" m square)\nRSRP avg ");
            sb2.append(rsrpText);
            ViewUtilsKt.appendFourStrings(sb2, " dBm, SINR avg ", sinrText, " dB\n", pciText);
            String str = sb2.append(advice).toString();
            // Centre of the bin in degrees: origin plus (row + 0.5) bin heights north and (column
            // + 0.5) bin widths east.
            double d7 = (cellState15.zoom + 0.5d) * d3 + doubleValue;
            double zoom = (cellState15.tileCount + 0.5d) * d6 + doubleValue3;
            Object color = causeColors.get(cellState15.getMode());
            // Problem bins carry codes 1 to 5, which all have colours and letters.
            Intrinsics.checkNotNull(color);
            int colorValue = ((Number) color).intValue();
            String letter = (String) map4.get(cellState15.getMode());
            String label = letter == null ? "" : letter;
            heatRects.add(new Metric2(d7, zoom, d3, d6, colorValue, label, str));
        }
        // Publishing the rectangles, legend and summary replaces whatever overlay was shown
        // before.
        OverlayData.setRects(heatRects);
        // Legend lists only the modes that occur
        ArrayList arrayList5 = new ArrayList();
        // Legend entries follow the fixed order 1 to 5 and include only causes present on at least
        // one bin.
        for (Object obj4 : CollectionsKt.listOf(new Integer[]{1, 2, 3, 4, 5})) {
            int modeValue = ((Number) obj4).intValue();
            Collection values = bins.values();
            Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
            if (values.isEmpty()) {
                continue;
            }
            Iterator it9 = values.iterator();
            while (it9.hasNext()) {
                if (((CellState) it9.next()).getMode() == modeValue) {
                    arrayList5.add(obj4);
                    break;
                }
            }
        }
        ArrayList arrayList6 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList5, 10));
        for (Object obj5 : arrayList5) {
            int modeValue = ((Number) obj5).intValue();
            Object color = causeColors.get(modeValue);
            Intrinsics.checkNotNull(color);
            Object letter = map4.get(modeValue);
            Object name2 = causeNames.get(modeValue);
            arrayList6.add(new Pair(color, letter + "  " + name2));
        }
        OverlayData.legend = arrayList6;
        OverlayData.loaded = true;
        OverlayData.summary = "Problem finder";
        StringBuilder sb5 = new StringBuilder();
        Collection values2 = bins.values();
        Intrinsics.checkNotNullExpressionValue(values2, "<get-values>(...)");
        int activeBins;
        // Active bins are those with two or more samples or an outage, the same ones classified
        // above, and they form the denominator of every share below.
        if (values2.isEmpty()) {
            activeBins = 0;
        } else {
            Iterator it10 = values2.iterator();
            activeBins = 0;
            while (it10.hasNext()) {
                CellState cellState16 = (CellState) it10.next();
                // The negative check only catches int overflow of the counter, raising an error
                // instead of wrapping.
                if ((cellState16.getBigCount() >= 2 || cellState16.step > 0) && ++activeBins < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
        }
        // Header line, then sample count, bin count and size, and whether the overshoot test could
        // run.
        sb5.append("PROBLEM FINDER  " + recording.sessionId);
        sb5.append("\n");
        sb5.append(pointLocations.size() + " samples, " + bins.size() + " bins of " + (int) d + " m, "
                + (sites.isEmpty() ? "no tower file (overshoot check off)" : ViewUtilsKt.concatIntAndString(sites.size(), " sectors loaded")));
        sb5.append("\n\nShare of the route (bins)\n");
        for (Object obj : CollectionsKt.listOf(new Integer[]{1, 2, 3, 4, 5})) {
            int modeValue = ((Number) obj).intValue();
            Collection values3 = bins.values();
            Intrinsics.checkNotNullExpressionValue(values3, "<get-values>(...)");
            int modeBins;
            if (values3.isEmpty()) {
                modeBins = 0;
            } else {
                Iterator it11 = values3.iterator();
                modeBins = 0;
                while (it11.hasNext()) {
                    if (((CellState) it11.next()).getMode() == modeValue && ++modeBins < 0) {
                        CollectionsKt.throwCountOverflow();
                        throw null;
                    }
                }
            }
            // One row per cause: name padded to 34 characters, bin count and its share of active
            // bins, e.g. 5 of 40 prints 12.5%.
            ViewUtilsKt.appendFormatted(new Object[]{causeNames.get(modeValue), modeBins, CellAnalysis2.percent(modeBins, activeBins)}, 3, Locale.US, "  %-34s %3d  %4.1f%%", sb5);
            sb5.append("\n");
        }
        Collection values4 = bins.values();
        Intrinsics.checkNotNullExpressionValue(values4, "<get-values>(...)");
        int problemCount;
        if (values4.isEmpty()) {
            problemCount = 0;
        } else {
            Iterator it12 = values4.iterator();
            problemCount = 0;
            while (it12.hasNext()) {
                // problemCount counts bins with a cause; every such bin is active, so the OK share
                // is the rest, e.g. 40 active and 6 problem bins gives 85.0%.
                if (((CellState) it12.next()).getMode() != 0 && ++problemCount < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
        }
        sb5.append("  OK: " + CellAnalysis2.formatOneDecimal(CellAnalysis2.percent(activeBins - problemCount, activeBins)) + "%");
        sb5.append("\n\n");
        // With no area the report ends here, but the overlay and an empty worstAreas have already
        // been published.
        if (arrayList.isEmpty()) {
            return ViewUtilsKt.buildChecked(sb5, "No problem area found at this bin size.\n", "toString(...)");
        }
        sb5.append("WORST AREAS (ranked)\n");
        int region = 0;
        // At most the first ten areas are written, numbered from 1.
        Iterator it13 = CollectionsKt.take(arrayList, 10).iterator();
        while (it13.hasNext()) {
            region++;
            Object[] objArrObj = new Object[2];
            WorstArea worstArea = (WorstArea) it13.next();
            sb5.append("\n");
            Object causeName = causeNames.get(worstArea.getKind());
            int binCount = worstArea.squareCount;
            // Extent is estimated as bin count × bin size, e.g. 3 bins at 50 m gives "~ 150 m".
            sb5.append(region + ". " + causeName + "   " + binCount + " bin(s) ~ " + (int) (binCount * d) + " m");
            sb5.append("\n");
            objArrObj[0] = worstArea.lat;
            objArrObj[1] = worstArea.lon;
            sb5.append("   at ".concat(String.format(Locale.US, "%.5f, %.5f", Arrays.copyOf(objArrObj, 2))));
            sb5.append("\n");
            sb5.append("   RSRP avg " + CellAnalysis2.formatOneDecimal(worstArea.avgRsrp) + " (worst " + worstArea.worstRsrp + ")"
                    + (Double.isNaN(worstArea.meanSinr) ? "" : ",  SINR avg ".concat(CellAnalysis2.formatOneDecimal(worstArea.meanSinr))));
            sb5.append("\n");
            // Serving and competing PCIs are printed only when the area had a serving tally.
            if (worstArea.getServingPci() >= 0) {
                ViewUtilsKt.appendGroupAndTail("   serving PCI ", worstArea.getServingPci(),
                        worstArea.competingPcis.isEmpty() ? "" : ",  competing PCI ".concat(CollectionsKt.joinToString(worstArea.competingPcis, ", ", "", "", -1, "...", null)),
                        sb5, "\n");
            }
            sb5.append("   -> " + causeAdvice.get(Integer.valueOf(worstArea.getKind())));
            sb5.append("\n");
        }
        // Appends the colour key and rule summary, whose thresholds match the classification
        // above.
        return ViewUtilsKt.buildChecked(sb5,
                "\nColours on the map: red hole, orange pollution, purple interference, blue overshoot, yellow late handover.\nRules: hole = RSRP < -110 or outage; pollution = 2+ same-carrier cells within 6 dB and SINR < 5; overshoot = serving site > 1.6 x nearest site and > 600 m; late HO = neighbour 6 dB stronger and RSRP < -100; interference = SINR < 0 with RSRP >= -100.\n",
                "toString(...)");
    }

    // Bins are keyed by row * 1000000 + column on a grid of binSize metres from the origin
    public static final CellState binFor(double originLat, double binSize, double originLon, double cosLat, HashMap<Long, CellState> bins, double lat, double lon) {
        int row = (int) Math.floor((lat - originLat) * 111320.0d / binSize);
        int column = (int) Math.floor((lon - originLon) * 111320.0d * cosLat / binSize);
        Long lResult = row * 1000000L + column;
        CellState found = bins.get(lResult);
        if (found == null) {
            found = new CellState(row, column);
            bins.put(lResult, found);
        }
        return found;
    }

    /**
     * Runs buildReport at a fixed 50 m bin size only to obtain the ranked areas, and returns an
     * empty list when there are too few samples or the run throws.
     */
    public static List<WorstArea> analyzeWorstAreas(DriveTestReport rawReport, List<Site> sites) {
        Intrinsics.checkNotNullParameter(rawReport, "d");
        Intrinsics.checkNotNullParameter(sites, "sites");
        // Keep the overlay as it is; only the ranked areas are wanted here
        List heatRects = OverlayData.rects;
        List savedSites = OverlayData.sites;
        List savedLegend = OverlayData.legend;
        String savedSummary = OverlayData.summary;
        boolean savedLoaded = OverlayData.loaded;
        // Clearing worstAreas first matters: buildReport returns early without touching it when
        // samples are too few, so the list read below is empty rather than one left from an
        // earlier run.
        List<WorstArea> empty = (worstAreas = CollectionsKt.emptyList());
        try {
            buildReport(rawReport, sites, 50.0d);
        } catch (Exception e) {
            worstAreas = empty;
        }
        // Read before the overlay is restored, and returned even though the shared worstAreas
        // keeps this value too.
        List<WorstArea> result = worstAreas;
        OverlayData.setRects(heatRects);
        OverlayData.sites = savedSites;
        OverlayData.legend = savedLegend;
        OverlayData.summary = savedSummary;
        OverlayData.loaded = savedLoaded;
        return result;
    }
}
