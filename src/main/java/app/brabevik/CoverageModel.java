/*
 * Predicts LTE signal levels over a latitude/longitude grid with a log-distance propagation model
 * whose parameters live in shared static fields. Site lists pass through buildSamples (band
 * filter, keys, default beamwidth) and collectSamples (stored calibration, extra cells), and
 * optionally through selectEnabled. computeGridBounds sizes a grid, and computeGrid calls
 * predictRsrp for every cell at every tile to choose a serving cell, SINR and overlap, which
 * summarize reduces to percentages. fitModel refits txPower, pathLossExponent and
 * referenceFrequency from readings, so a fit changes every later prediction. EARFCNs map to band
 * names and frequencies through bandTable, and to priorities through indexByCell and
 * ReselectionLadder.
 */
package app.brabevik;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// Radio-coverage modelling + prediction.
public abstract class CoverageModel {

    public static final List colors = CollectionsKt.listOf(new java.lang.String[]{ "blue", "orange", "green", "purple",
                                                     "red", "teal", "brown", "pink" });

    /**
     * bandName and earfcnToFrequency read each record with rssi as the lowest EARFCN, cellId as
     * the highest, distance as the frequency at the lowest EARFCN and network as the band label;
     * EARFCNs in the gaps, such as 2650 to 2749, match no record.
     */
    public static final List bandTable = CollectionsKt.listOf((Object[]) new SignalRecord[]{
            new SignalRecord(0, 599, 2110.0, "B1"),
            new SignalRecord(600, 1199, 1930.0, "B2"),
            new SignalRecord(1200, 1949, 1805.0, "B3"),
            new SignalRecord(1950, 2399, 2110.0, "B4"),
            new SignalRecord(2400, 2649, 869.0, "B5"),
            new SignalRecord(2750, 3449, 2620.0, "B7"),
            new SignalRecord(3450, 3799, 925.0, "B8"),
            new SignalRecord(6150, 6449, 791.0, "B20"),
            new SignalRecord(9210, 9659, 758.0, "B28"),
            new SignalRecord(37750, 38249, 2570.0, "B38"),
            new SignalRecord(38250, 38649, 1880.0, "B39"),
            new SignalRecord(38650, 39649, 2300.0, "B40"),
            new SignalRecord(39650, 41589, 2496.0, "B41"),
            new SignalRecord(41590, 43589, 3400.0, "B42")
    });
    /**
     * Shared by every predictRsrp call, so changing it shifts all predicted levels by the same
     * number of dB.
     */
    public static double txPower = -92;      // RSRP intercept at 1 km (fitted)
    // Path-loss exponent n in RSRP = txPower - 10*n*log10(d/1km); fitted by
    // regression on observed readings.
    public static double pathLossExponent = 3.6;
    /**
     * NaN until fitModel completes a fit, then the root-mean-square residual in dB of that fit.
     */
    public static double rmsError = Double.NaN;
    /**
     * Set by every fitModel call, even one that returns false, to the number of readings between
     * 60 and 6000 m from their cell.
     */
    public static int sampleCount = 0;
    /**
     * fitModel replaces it with the median observed frequency; predictRsrp subtracts
     * 20*log10(f/referenceFrequency), so a cell at exactly this frequency gets no frequency term.
     */
    public static double referenceFrequency = 1800.0;  // for frequency-dependent term in fit
    public static final java.util.HashMap indexByCell = new java.util.HashMap();  // EARFCN -> reselection priority override

    /**
     * Values are double arrays read by collectSamples: azimuth, tilt, power, gain, an active flag
     * taken as true above 0.5, and an optional sixth EARFCN applied only when not negative; keys
     * are the strings built in buildSamples.
     */
    public static final HashMap antennaParams = new HashMap();  // cell key -> calibration values
    public static final ArrayList extraSites = new ArrayList();
    // ^ additional cells added on top of the site list

    public static volatile boolean updating = false;

    public static volatile int siteFilter = 0;     // value kind drawn; 0 == none
    public static volatile Settings2 lastResult;
    public static volatile int bandFilter = 0;     // EARFCN simulated; 0 == all
    public static int counter;                     // number of the last added site ("NEW n")
    // When set, the serving cell is chosen by reselection priority among cells above their threshold.
    public static volatile boolean strictBand;
    public static volatile boolean calibrated = false;
    public static int displayMode;

    /**
     * True when any of indexByCell, antennaParams or extraSites holds an entry; fitted values such
     * as txPower are not considered.
     */
    public static boolean hasData() {
        return !indexByCell.isEmpty() || !antennaParams.isEmpty() || !extraSites.isEmpty();
    }

    /**
     * Returns the label of the first bandTable record whose range contains the EARFCN, both bounds
     * inclusive, or an empty string when none does; 1300 falls in 1200 to 1949 and gives B3.
     */
    public static String bandName(int earfcn) {
        Iterator iterator = bandTable.iterator();
        SignalRecord match = null;

        while (iterator.hasNext()) {
            SignalRecord r = (SignalRecord) iterator.next();
            if (earfcn <= r.cellId && r.rssi <= earfcn) {
                match = r;
                break;
            }
        }

        if (match != null) {
            String name = match.network;
            if (name != null) {
                return name;
            }
        }

        return "";
    }

    /**
     * Two passes: first keep sites whose EARFCN equals bandFilter, or every site when bandFilter
     * is 0; then turn each into a CellInfo2 with zeroed calibration values and active false, so a
     * site cell only becomes active through collectSamples.
     */
    public static ArrayList buildSamples(List sites) {
        ArrayList filtered = new ArrayList();
        Iterator iterator = sites.iterator();
        while (iterator.hasNext()) {
            Site site = (Site) iterator.next();
            // Sites with no EARFCN pass any band filter.
            if (bandFilter != 0) {
                Integer earfcn = site.earfcn;
                if (earfcn != null && earfcn.intValue() != bandFilter) {
                    continue;
                }
            }
            filtered.add(site);
        }
        ArrayList cells = new ArrayList(CollectionsKt.collectionSizeOrDefault(filtered, 10));
        for (Site s : (ArrayList<Site>) filtered) {
            // collectSamples finds stored calibration in antennaParams by this pipe-joined key, so
            // a change to any of these five site values leaves the old entry unmatched.
            String key = s.name + "|" + s.lat + "|" + s.lon + "|" + s.azimuth + "|" + s.earfcn;
            double beamwidth = s.beamwidth;
            // The negated test also catches NaN, so a missing or tiny beamwidth becomes 65
            // degrees.
            if (!(beamwidth > 5.0)) {
                beamwidth = 65.0;
            }
            cells.add(new CellInfo2(key, s.name, s.lat, s.lon, s.azimuth, beamwidth, 0.0, 0.0, 0.0, false,
                    s.earfcn, s.pci, 1984));
        }
        return cells;
    }

    /**
     * Flat-earth approximation at 111320 m per degree, with east-west degrees shrunk by the cosine
     * of the mean latitude; at 60 degrees north a 0.01 degree longitude gap gives about 557 m.
     */
    public static double distanceMeters(double a1, double o1, double a2, double o2) {
        double dx = (o1 - o2) * 111_320.0 * Math.cos(((a1 + a2) / 2.0) * (Math.PI / 180.0));
        double dy = (a1 - a2) * 111_320.0;
        return Math.hypot(dx, dy);
    }

    /**
     * Maps linearly within the matched band at 0.1 per EARFCN step above the band's lowest EARFCN:
     * 1300 gives (1300 - 1200) * 0.1 + 1805 = 1815.0. Null or unmatched EARFCNs give NaN.
     */
    public static double earfcnToFrequency(Integer earfcn) {
        if (earfcn == null) return Double.NaN;
        Iterator iterator = bandTable.iterator();
        SignalRecord match = null;

        while (iterator.hasNext()) {
            SignalRecord r = (SignalRecord) iterator.next();
            if (new IntRange(r.rssi, r.cellId).contains(earfcn)) {
                match = r;
                break;
            }
        }

        if (match == null) {
            return Double.NaN;
        }
        return (earfcn.intValue() - match.rssi) * 0.1 + match.distance;
    }

    /** Applies stored calibration to the site cells and appends the extra cells. */
    public static ArrayList collectSamples(List sites) {
        ArrayList result = new ArrayList();
        // buildSamples builds new CellInfo2 objects on each call, so the calibration written below
        // lands on those copies and the site list is left as it is.
        for (CellInfo2 cell : (ArrayList<CellInfo2>) buildSamples(sites)) {
            double[] params = (double[]) antennaParams.get(cell.key);
            if (params != null) {
                cell.azimuth = params[0];
                cell.tilt = params[1];
                cell.power = params[2];
                cell.gain = params[3];
                cell.active = params[4] > 0.5;
                // Five-value arrays carry no EARFCN; a negative sixth value keeps the site's own
                // EARFCN.
                if (params.length > 5) {
                    double earfcn = params[5];
                    if (earfcn >= 0.0) {
                        cell.band = (int) earfcn;
                    }
                }
            }
            result.add(cell);
        }
        // Extra cells are added as stored, with no calibration lookup; only the band filter
        // applies, and a null EARFCN passes it.
        for (CellInfo2 cell : (ArrayList<CellInfo2>) extraSites) {
            if (bandFilter != 0) {
                Integer earfcn = cell.band;
                if (earfcn != null && earfcn.intValue() != bandFilter) {
                    continue;
                }
            }
            result.add(cell);
        }
        return result;
    }

    /** Predicts best-server RSRP, SINR and overlap for every grid tile. */
    public static ChartData computeGrid(Grid grid, ArrayList cells) {
        // Tile arrays are row-major from the north-west corner, index = cols * row + col.
        int count = grid.cols * grid.rows;
        float[] rsrp = new float[count];
        int[] best = new int[count];
        float[] sinr = new float[count];
        boolean[] overlap = new boolean[count];
        // Scratch buffer reused at every tile for the per-cell levels; sized at least 1 so an
        // empty cell list still allocates.
        double[] levels = new double[Math.max(1, cells.size())];
        // EARFCN, priority and takeover threshold are computed once per cell so the tile loop only
        // reads lists; a null EARFCN is stored as 0, so such cells count as one channel for
        // interference.
        ArrayList earfcns = new ArrayList(CollectionsKt.collectionSizeOrDefault(cells, 10));
        for (CellInfo2 cell : (ArrayList<CellInfo2>) cells) {
            Integer earfcn = cell.band;
            earfcns.add(Integer.valueOf(earfcn != null ? earfcn.intValue() : 0));
        }
        ArrayList priorities = new ArrayList(CollectionsKt.collectionSizeOrDefault(cells, 10));
        for (CellInfo2 cell : (ArrayList<CellInfo2>) cells) {
            priorities.add(Integer.valueOf(bandIndexOf(cell.band)));
        }
        ArrayList thresholds = new ArrayList(CollectionsKt.collectionSizeOrDefault(cells, 10));
        for (CellInfo2 cell : (ArrayList<CellInfo2>) cells) {
            Integer earfcn = cell.band;
            // Cells whose EARFCN is missing or not in ReselectionLadder.carriers keep -110 dBm as
            // their threshold.
            double threshold = -110.0;
            if (earfcn != null) {
                LadderEntry match = null;
                Iterator iterator = ReselectionLadder.carriers.iterator();
                while (iterator.hasNext()) {
                    LadderEntry carrier = (LadderEntry) iterator.next();
                    if (carrier.earfcn == earfcn.intValue()) {
                        match = carrier;
                        break;
                    }
                }
                if (match != null) {
                    threshold = ReselectionLadder.takeOverLevel(match);
                }
            }
            thresholds.add(Double.valueOf(threshold));
        }
        HashMap<Integer, Integer> coverageCounts = new HashMap<>();
        HashMap<Integer, Integer> bestCounts = new HashMap<>();
        HashMap bestPerEarfcn = new HashMap();
        int rows = grid.rows;
        for (int row = 0; row < rows; row++) {
            // Tile centres sit half a step in from the edges: latitude falls with row from
            // grid.north and longitude rises with col from grid.west.
            double lat = grid.north - (row + 0.5) * grid.latStep;
            double cos = Math.cos((Math.PI / 180.0) * lat);
            bestPerEarfcn.clear();
            int cols = grid.cols;
            for (int col = 0; col < cols; col++) {
                double west = grid.west;
                double lon = (col + 0.5) * grid.lonStep + west;
                int size = cells.size();
                // bestIndex stays -1 only when no level exceeds -999, as with an empty cell list.
                int bestIndex = -1;
                double bestLevel = -999.0;
                for (int k = 0; k < size; k++) {
                    double level = predictRsrp((CellInfo2) cells.get(k),
                            (lon - ((CellInfo2) cells.get(k)).lon) * 111320.0 * cos,
                            (lat - ((CellInfo2) cells.get(k)).lat) * 111320.0);
                    levels[k] = level;
                    if (level > bestLevel) {
                        bestLevel = level;
                        bestIndex = k;
                    }
                }
                // In strict mode the strongest cell gives way to the highest-priority cell that
                // reaches both its threshold and -125 dBm, with ties going to the stronger level;
                // starting at -2 lets priority -1 cells qualify, and if none qualifies the
                // strongest cell stays. A cell at -100 with priority 6 beats one at -85 with
                // priority 2 when -100 meets its threshold.
                if (strictBand && bestIndex >= 0) {
                    int size1 = cells.size();
                    int bestPriority = -2;
                    int chosen = bestIndex;
                    double chosenLevel = -999.0;
                    for (int k = 0; k < size1; k++) {
                        int priority = ((Number) priorities.get(k)).intValue();
                        if (levels[k] >= ((Number) thresholds.get(k)).doubleValue() && levels[k] > -125.0
                                && (priority > bestPriority
                                || priority == bestPriority && levels[k] > chosenLevel)) {
                            bestPriority = priority;
                            chosenLevel = levels[k];
                            chosen = k;
                        }
                    }
                    if (bestPriority != -2) {
                        bestIndex = chosen;
                    }
                }
                // Keeps, per EARFCN, the strongest level at this tile.
                bestPerEarfcn.clear();
                int size1 = cells.size();
                for (int k = 0; k < size1; k++) {
                    int earfcn = ((Number) earfcns.get(k)).intValue();
                    double level = levels[k];
                    Number current = (Double) bestPerEarfcn.get(earfcn);
                    if (current == null) {
                        current = -999.0;
                    }
                    if (level > current.doubleValue()) {
                        bestPerEarfcn.put(earfcn, levels[k]);
                    }
                }
                double tileLevel = -999.0;
                // A tile adds one to an EARFCN's coverage count when that EARFCN's strongest cell
                // there reaches -105 dBm, so one tile can count for several EARFCNs.
                for (Map.Entry entry : (Set<Map.Entry>) bestPerEarfcn.entrySet()) {
                    int earfcn = ((Number) entry.getKey()).intValue();
                    if (((Number) entry.getValue()).doubleValue() >= -105.0) {
                        coverageCounts.merge(earfcn, 1, Integer::sum);
                    }
                }
                int neighbours;
                double interference;
                // Interference sums, in linear milliwatts, the other cells on the serving EARFCN
                // above -125 dBm; the neighbour count takes those within 6 dB of the serving level
                // and above -115 dBm.
                if (bestIndex >= 0) {
                    double serving = levels[bestIndex];
                    int size2 = cells.size();
                    neighbours = 0;
                    interference = 0.0;
                    for (int k = 0; k < size2; k++) {
                        if (k != bestIndex
                                && ((Number) earfcns.get(k)).intValue() == ((Number) earfcns.get(bestIndex)).intValue()) {
                            double level = levels[k];
                            if (level > -125.0) {
                                interference = Math.pow(10.0, level / 10.0) + interference;
                            }
                            double neighbourLevel = levels[k];
                            if (neighbourLevel >= serving - 6.0 && neighbourLevel > -115.0) {
                                neighbours++;
                            }
                        }
                    }
                    bestCounts.merge((Integer) earfcns.get(bestIndex), 1, Integer::sum);
                } else {
                    neighbours = 0;
                    interference = 0.0;
                }
                int index = grid.cols * row + col;
                // Without a serving cell the tile keeps -999 as its level and -1 as its best
                // index.
                if (bestIndex >= 0) {
                    tileLevel = levels[bestIndex];
                }
                rsrp[index] = (float) tileLevel;
                best[index] = bestIndex;
                // SINR is the serving level minus 10*log10 of the interference sum, clamped to
                // -20..40 dB, and 40 when there is no co-channel interferer; serving -90 with one
                // interferer at -100 gives 10 dB.
                float ratio = 40.0F;
                if (!(interference <= 0.0)) {
                    ratio = RangesKt.coerceIn((float) (tileLevel - Math.log10(interference) * 10.0), -20.0F, 40.0F);
                }
                sinr[index] = ratio;
                // Overlap needs at least two co-channel neighbours inside the 6 dB window.
                overlap[index] = neighbours >= 2;
            }
        }
        return new ChartData(rsrp, best, sinr, overlap, cells, coverageCounts, bestCounts);
    }

    /**
     * Locale.US keeps a dot as decimal separator whatever the default locale.
     */
    public static String formatOneDecimal(double value) {
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Fits txPower and pathLossExponent by linear regression of the observed
     * offsets against -10*log10(d/1km). Needs at least 40 usable observations.
     */
    public static boolean fitModel(ArrayList observations) {
        // Three parallel lists, one entry per reading kept: x = -10*log10(d/1km), the level with
        // antenna terms removed, and the cell's frequency.
        ArrayList logDistances = new ArrayList();
        ArrayList offsets = new ArrayList();
        ArrayList frequencies = new ArrayList();
        Iterator iterator = observations.iterator();
        double sumSquares = 0.0;
        while (iterator.hasNext()) {
            CellReading obs = (CellReading) iterator.next();
            CellInfo2 cell = obs.cell;
            double distance = distanceMeters(obs.lat, obs.lon, cell.lat, cell.lon);
            // Both bounds are inclusive, so readings at exactly 60 or 6000 m are kept.
            if (!(distance < 60.0) && !(distance > 6000.0)) {
                // Evaluate only the antenna terms: zero intercept and slope, reference at the cell's own frequency.
                double savedExponent = pathLossExponent;
                double savedTxPower = txPower;
                double savedFrequency = referenceFrequency;
                txPower = 0.0;
                pathLossExponent = 0.0;
                referenceFrequency = Double.isNaN(cell.score()) ? 1800.0 : cell.score();
                double antenna = pathLossAt(cell, obs.lat, obs.lon);
                // The three statics are restored straight after the call because every predictRsrp
                // reads them; with intercept, exponent and frequency term all at 0, the value just
                // computed is gain minus the horizontal and vertical pattern losses.
                txPower = savedTxPower;
                pathLossExponent = savedExponent;
                referenceFrequency = savedFrequency;
                logDistances.add(Double.valueOf(Math.log10(distance / 1000.0) * -10.0));
                // A reading of -100 at 2000 m from a cell whose antenna terms total -3 gives x ≈
                // -3.01 and y = -97.
                offsets.add(Double.valueOf(obs.rsrp - antenna));
                frequencies.add(Double.valueOf(cell.score()));
            }
        }
        // Below 40 readings the model statics stay as they were and only sampleCount changes.
        sampleCount = logDistances.size();
        if (logDistances.size() < 40) {
            return false;
        }
        ArrayList known = new ArrayList();
        for (Object frequency : frequencies) {
            if (!Double.isNaN(((Number) frequency).doubleValue())) {
                known.add(frequency);
            }
        }
        // The reference becomes the median of the known frequencies, the upper middle value for an
        // even count, or 1800 when none is known.
        List sortedFrequencies = CollectionsKt.sorted(known);
        referenceFrequency = sortedFrequencies.isEmpty()
                ? 1800.0
                : ((Number) sortedFrequencies.get(sortedFrequencies.size() / 2)).doubleValue();
        int size1 = offsets.size();
        // Adding 20*log10(f/f0) cancels the frequency term predictRsrp subtracts, so the
        // regression sees every cell as if at the reference frequency; NaN frequencies are left as
        // they are.
        for (int k = 0; k < size1; k++) {
            if (!Double.isNaN(((Number) frequencies.get(k)).doubleValue())) {
                double offset = ((Number) offsets.get(k)).doubleValue();
                offsets.set(k, Math.log10(((Number) frequencies.get(k)).doubleValue() / referenceFrequency) * 20.0 + offset);
            }
        }
        // Least squares of y on x: slope = Sxy/Sxx is the exponent n, because the predicted level
        // is txPower + n*x.
        double meanX = CollectionsKt.averageOfDouble(logDistances);
        double meanY = CollectionsKt.averageOfDouble(offsets);
        int size2 = logDistances.size();
        double sxx = 0.0;
        double sxy = 0.0;
        for (int k = 0; k < size2; k++) {
            double dx = ((Number) logDistances.get(k)).doubleValue() - meanX;
            sxx = dx * dx + sxx;
            sxy = (((Number) offsets.get(k)).doubleValue() - meanY) * dx + sxy;
        }
        double slope;
        if (sxx > 1e-06) {
            // The exponent is clamped to 2.2..5.0; when Sxx is almost 0, with all readings at
            // nearly one distance, 3.6 is used.
            slope = RangesKt.coerceIn(sxy / sxx, 2.2, 5.0);
        } else {
            slope = 3.6;
        }
        pathLossExponent = slope;
        // The line passes through the means, so txPower is the fitted level at x = 0, that is 1
        // km.
        txPower = meanY - slope * meanX;
        int size3 = logDistances.size();
        // Residuals use the clamped slope, so rmsError describes the model actually stored.
        for (int k = 0; k < size3; k++) {
            double offset = ((Number) offsets.get(k)).doubleValue();
            double residual = offset - (((Number) logDistances.get(k)).doubleValue() * pathLossExponent + txPower);
            sumSquares += residual * residual;
        }
        rmsError = Math.sqrt(sumSquares / logDistances.size());
        return true;
    }

    /**
     * Returns the distinct EARFCNs of the sites in ascending order, skipping sites without one.
     */
    public static List distinctCellIds(List sites) {
        ArrayList ids = new ArrayList();

        Iterator iterator = sites.iterator();

        while (iterator.hasNext()) {
            java.lang.Integer earfcn = ((Site) iterator.next()).earfcn;
            if (earfcn != null) {
                ids.add(earfcn);
            }
        }

        return CollectionsKt.sorted(CollectionsKt.distinct(ids));
    }

    /** Grid covering all cells with about 1.3 km of margin, 4..160 tiles per side. */
    public static Grid computeGridBounds(List cells) {
        // Returns null for an empty list.
        if (cells.isEmpty()) {
            return null;
        }
        double minLat = 90.0;
        double maxLat = -90.0;
        double minLon = 180.0;
        double maxLon = -180.0;
        for (CellInfo2 cell : (List<CellInfo2>) cells) {
            minLat = Math.min(minLat, cell.lat);
            maxLat = Math.max(maxLat, cell.lat);
            double lon = cell.lon;
            minLon = Math.min(minLon, lon);
            maxLon = Math.max(maxLon, lon);
        }
        // 0.01167804527488322 degrees of latitude is about 1300 m at 111320 m per degree; the
        // longitude margin is divided by the cosine of the mid latitude to span the same distance.
        double south = minLat - 0.01167804527488322;
        double north = maxLat + 0.01167804527488322;
        double cos = Math.cos((south + north) / 2 * (Math.PI / 180.0));
        double lonMargin = 0.01167804527488322 / cos;
        double west = minLon - lonMargin;
        double heightMeters = (north - south) * 111320.0;
        double widthMeters = (maxLon + lonMargin - west) * 111320.0 * cos;
        // Tile size is the longer side over 140, at least 25 m: a 14000 by 7000 m box gives 100 m
        // tiles, 140 cols and 70 rows. Truncation and the 4..160 clamp mean the tiles need not fit
        // the box exactly.
        double cellSize = Math.max(25.0, Math.max(widthMeters, heightMeters) / 140.0);
        int cols = RangesKt.coerceIn((int) (widthMeters / cellSize), 4, 160);
        int rows = RangesKt.coerceIn((int) (heightMeters / cellSize), 4, 160);
        // Steps are in degrees: cellSize / 111320 for latitude, widened by 1/cos for longitude.
        return new Grid(north, west, cellSize / 111320.0, cellSize / (cos * 111320.0), cols, rows, cellSize);
    }

    /**
     * Same east and north offsets as computeGrid, but with the cosine of the point's own latitude.
     */
    public static double pathLossAt(CellInfo2 c, double lat, double lon) {
        double cx = Math.cos((Math.PI / 180.0) * lat);
        double dx = (lon - c.lon) * 111_320.0 * cx;
        double dy = (lat - c.lat) * 111_320.0;
        return predictRsrp(c, dx, dy);
    }

    /** Reselection priority for an EARFCN: override, then carrier list, then serving cell; -1 if unknown. */
    public static int bandIndexOf(java.lang.Integer frequency) {
        if (frequency == null) return -1;
        // An indexByCell entry wins even over a carrier listing the same EARFCN; computeGrid uses
        // the result as the strict-mode priority.
        java.lang.Integer cached = (java.lang.Integer) indexByCell.get(frequency);
        if (cached != null) return cached.intValue();

        Iterator iterator = ReselectionLadder.carriers.iterator();
        LadderEntry match = null;

        while (iterator.hasNext()) {
            LadderEntry c = (LadderEntry) iterator.next();
            if (c.earfcn == frequency.intValue()) {
                match = c;
                break;
            }
        }

        if (match != null) {
            return match.priority;
        }
        // The serving priority only counts when it is not negative.
        if (ReselectionLadder.servingEarfcn == frequency.intValue() && ReselectionLadder.servingPriority >= 0) {
            return ReselectionLadder.servingPriority;
        }
        return -1;
    }

    public static double predictRsrp(CellInfo2 cell, double dx, double dy) {
        // The 30 m floor keeps log10 finite at the site itself.
        double d = Math.max(30.0, Math.hypot(dx, dy));

        double horizontalLoss = 0.0;
        if (!Double.isNaN(cell.azimuth)) {
            // atan2(dx, dy), with dx east and dy north, gives the bearing clockwise from north; it
            // is wrapped into 0..360 and compared with azimuth the shorter way round.
            double bearingRad = Math.atan2(dx, dy);
            double bearingDeg = bearingRad / (Math.PI / 180.0);
            if (bearingDeg < 0) bearingDeg += 360.0;
            double deltaDeg = Math.abs(bearingDeg - cell.azimuth) % 360.0;
            if (deltaDeg > 180.0) deltaDeg = 360.0 - deltaDeg;
            // Horizontal loss is 12*(delta/cell.height)^2 capped at 25 dB: delta 30 with
            // cell.height 65 gives about 2.6 dB. A NaN azimuth skips it.
            double diff = deltaDeg / cell.height;
            horizontalLoss = Math.pow(diff, 2) * 12.0;
            horizontalLoss = Math.min(horizontalLoss, 25.0);
        }

        double verticalLoss = 0.0;
        // Vertical loss takes the angle atan2(cell.tilt, d) in degrees minus cell.power and scores
        // it as 12*(diff/7)^2, capped at 20 dB.
        double theta = Math.atan2(cell.tilt, d) / (Math.PI / 180.0);
        double diff = theta - cell.power;
        verticalLoss = Math.pow(diff / 7.0, 2) * 12.0;
        verticalLoss = Math.min(verticalLoss, 20.0);

        // Log-distance path loss with a frequency term:
        //   RSRP = txPower + gain - 10*n*log10(d/1km) - 20*log10(f/f0), minus antenna pattern losses.
        double frequency = cell.score();
        double frequencyLoss = Double.isNaN(frequency) ? 0.0 : 20.0 * Math.log10(frequency / referenceFrequency);
        // txPower -92, gain 0, n 3.6 and d 2000 m give -92 - 36*0.301 ≈ -102.8 before pattern and
        // frequency losses.
        double pl = txPower + cell.gain - 10.0 * pathLossExponent * Math.log10(d / 1000.0)
                - horizontalLoss - verticalLoss - frequencyLoss;
        return pl;
    }

    /**
     * Writes one fixed-width row: label padded to 18, predicted and measured with one decimal,
     * then measured minus predicted with a sign; predicted -100 and measured -95 give +5.0.
     */
    public static final void appendRow(StringBuilder builder, String label, double predicted, double measured, String note) {
        Locale locale = Locale.US;
        ViewUtilsKt.appendFormatted(new Object[]{label, predicted, measured, measured - predicted, note}, 5, locale,
                "%-18s %6.1f  %6.1f  %+6.1f %s", builder);
        builder.append("\n");
    }

    /**
     * Site cells are active only when their stored calibration sets the flag, since buildSamples
     * creates them inactive; extra cells keep their own flag.
     */
    public static ArrayList selectEnabled(List sites) {
        ArrayList all = collectSamples(sites);
        ArrayList active = new ArrayList();
        for (Object cell : all) {
            if (((CellInfo2) cell).active) {
                active.add(cell);
            }
        }
        return active;
    }

    /**
     * Percentages are over all tiles, and tiles left at -999 still count toward the mean level.
     */
    public static CoverageStats summarize(ChartData grid) {
        float[] levels = grid.values;
        int length = levels.length;
        int overlapping = 0;
        double sum = 0.0;
        int above105 = 0;
        int above110 = 0;
        for (int k = 0; k < length; k++) {
            float level = levels[k];
            if (level >= -105.0F) {
                above105++;
            }
            if (level >= -110.0F) {
                above110++;
            }
            sum += (double) level;
            if (grid.enabled[k]) {
                overlapping++;
            }
        }
        // The median is the element at length/2 of the sorted copy, the upper middle for even
        // counts; length comes from grid.values, so both arrays must be equally long.
        float[] sortedSinr = grid.weights;
        if (sortedSinr.length != 0) {
            // Sorting a copy leaves grid.weights in tile order.
            sortedSinr = Arrays.copyOf(sortedSinr, sortedSinr.length);
            if (sortedSinr.length > 1) {
                Arrays.sort(sortedSinr);
            }
        }
        double tiles = length;
        double coverage105 = above105 * 100.0 / tiles;
        double coverage110 = above110 * 100.0 / tiles;
        double meanLevel = sum / tiles;
        double overlapPercent = overlapping * 100.0 / tiles;
        return new CoverageStats(coverage105, coverage110, meanLevel, sortedSinr[length / 2], overlapPercent);
    }
}
