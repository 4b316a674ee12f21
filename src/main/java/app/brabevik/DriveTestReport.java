/*
 * Summarizes one drive-test recording of serving-cell snapshots and event lists into statistics, a
 * JSON summary and a text prompt. The constructor computes most figures up front from the
 * readings: RSRP, RSRQ and SINR lists with the Integer.MAX_VALUE sentinel removed, their averages,
 * RSRP min, max and 10th percentile, the share of negative SINR, and a five-bucket RSRP histogram.
 * Distance, per-network time shares and throughput are deferred to lazily evaluated suppliers.
 * toJson reads all of these plus weakSpots, topPingPongPairs and buildObservations, and
 * buildPrompt wraps that JSON in fixed instructions. The readings list must be non-empty.
 */
package app.brabevik;

import android.location.Location;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.GroupingKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriveTestReport {
    public final String operator;
    public final List<CellSnapshot2> readings;
    public final String networkType;
    public final String sessionId;
    /**
     * Whole seconds between the first and last reading, truncated toward zero.
     */
    public final int durationS;
    /**
     * Computed on first read by a RouteStatsSupplier and cached; read through getDistanceMeters.
     */
    public final Lazy distanceMeters;
    public final Lazy networkTimeShares;
    /**
     * Holds Integer RSRP values from every reading whose RSRP is not the Integer.MAX_VALUE
     * sentinel, in reading order.
     */
    public final ArrayList rsrpValues;
    /**
     * NaN when no reading has a valid RSRP, as are avgRsrq and avgSinr for their own lists.
     */
    public final double avgRsrp;
    public final Integer minRsrp;
    public final Integer maxRsrp;
    public final Integer p10Rsrp;
    /**
     * Five counters indexed 0 to 4, from strongest to weakest RSRP band. Their sum always equals
     * rsrpValues.size().
     */
    public final int[] rsrpBucketCounts;
    public final ArrayList rsrqValues;
    public final double avgRsrq;
    public final ArrayList sinrValues;
    public final double avgSinr;
    /**
     * Percentage from 0 to 100 of valid SINR values below zero, and 0.0 when there are none.
     */
    public final double pctSinrBelow0;
    public final List cellChanges;
    public final List ratChanges;
    public final List pingPongs;
    public final List outages;
    public final List speedTests;
    public final List servingCells;
    public final Lazy throughputAvg;
    public final Lazy throughputMax;
    public final List fallbacks;
    public final List calls;
    public final List dataSessions;
    /**
     * Timestamp in ms of the first reading, the base for the t_offset_s values in toJson.
     */
    public final long startMs;
    // Set by the recording parser after construction; empty when the recording has none.
    public String mccMnc = "";
    /**
     * These three start as empty lists rather than null, so code reading them before the parser
     * assigns them gets no null.
     */
    public List<FieldNote> notes = CollectionsKt.emptyList();
    public List nrSamples = CollectionsKt.emptyList();
    public List<LegacySample> legacySamples = CollectionsKt.emptyList();

    /**
     * Keeps the passed lists by reference, so later changes to them show up in toJson and in any
     * lazy value not yet read.
     */
    public DriveTestReport(String sessionId, ArrayList readings, ArrayList cellChanges, ArrayList pingPongs, ArrayList outages, ArrayList speedTests, ArrayList ratChanges, String operator, String networkType, ArrayList fallbacks, ArrayList servingCells, ArrayList calls, ArrayList dataSessions) {
        this.sessionId = sessionId;
        this.readings = readings;
        this.cellChanges = cellChanges;
        this.pingPongs = pingPongs;
        this.outages = outages;
        this.speedTests = speedTests;
        this.ratChanges = ratChanges;
        this.operator = operator;
        this.networkType = networkType;
        this.fallbacks = fallbacks;
        this.servingCells = servingCells;
        this.calls = calls;
        this.dataSessions = dataSessions;
        // CollectionsKt.first throws NoSuchElementException on an empty list, so a report cannot
        // be built from zero readings.
        this.startMs = ((CellSnapshot2) CollectionsKt.first(readings)).timestamp;
        // For example, 90500 ms between the first and last timestamps gives 90 s, because the
        // integer division drops the remainder.
        this.durationS = (int) ((((CellSnapshot2) CollectionsKt.last(readings)).timestamp - this.startMs) / 1000);
        // collectionSizeOrDefault only presizes the list to the number of readings.
        ArrayList rsrpAll = new ArrayList(CollectionsKt.collectionSizeOrDefault(readings, 10));
        Iterator it = readings.iterator();
        while (it.hasNext()) {
            CellSnapshot2 reading = (CellSnapshot2) it.next();
            rsrpAll.add(Integer.valueOf(reading.rsrp));
        }
        ArrayList rsrpValid = new ArrayList();
        for (Object value : rsrpAll) {
            // Integer.MAX_VALUE marks a missing measurement here. Dropping it keeps the sentinel
            // out of the averages, the min and max, and the histogram.
            if (((Number) value).intValue() != Integer.MAX_VALUE) {
                rsrpValid.add(value);
            }
        }
        this.rsrpValues = rsrpValid;
        ArrayList rsrqAll = new ArrayList(CollectionsKt.collectionSizeOrDefault(this.readings, 10));
        Iterator it2 = this.readings.iterator();
        while (it2.hasNext()) {
            CellSnapshot2 reading = (CellSnapshot2) it2.next();
            rsrqAll.add(Integer.valueOf(reading.rsrq));
        }
        ArrayList rsrqValid = new ArrayList();
        for (Object value : rsrqAll) {
            if (((Number) value).intValue() != Integer.MAX_VALUE) {
                rsrqValid.add(value);
            }
        }
        this.rsrqValues = rsrqValid;
        ArrayList sinrAll = new ArrayList(CollectionsKt.collectionSizeOrDefault(this.readings, 10));
        Iterator it3 = this.readings.iterator();
        while (it3.hasNext()) {
            CellSnapshot2 reading = (CellSnapshot2) it3.next();
            sinrAll.add(Integer.valueOf(reading.sinr));
        }
        ArrayList sinrValid = new ArrayList();
        for (Object value : sinrAll) {
            if (((Number) value).intValue() != Integer.MAX_VALUE) {
                sinrValid.add(value);
            }
        }
        this.sinrValues = sinrValid;
        // averageOfInt is only called on non-empty lists. An empty list gives NaN, which
        // toJsonRounded later writes as JSON null.
        this.avgRsrp = this.rsrpValues.isEmpty() ? Double.NaN : CollectionsKt.averageOfInt(this.rsrpValues);
        this.avgRsrq = this.rsrqValues.isEmpty() ? Double.NaN : CollectionsKt.averageOfInt(this.rsrqValues);
        this.avgSinr = this.sinrValues.isEmpty() ? Double.NaN : CollectionsKt.averageOfInt(this.sinrValues);
        // minOrNull and maxOrNull return null when no valid RSRP exists, and toJsonInt writes that
        // null as JSON null.
        this.minRsrp = (Integer) CollectionsKt.minOrNull((Iterable<Integer>) this.rsrpValues);
        this.maxRsrp = (Integer) CollectionsKt.maxOrNull((Iterable<Integer>) this.rsrpValues);
        // 10th percentile of the valid RSRP values
        Integer num = null;
        if (!this.rsrpValues.isEmpty()) {
            List sorted = CollectionsKt.sorted(this.rsrpValues);
            // The index is the truncated 10 % position in ascending order. With 25 values, 25 ×
            // 0.1 = 2.5 gives index 2, the third weakest. With fewer than 10 values the index is
            // 0, the minimum.
            int index = (int) (this.rsrpValues.size() * 0.1d);
            int lastIndex = this.rsrpValues.size() - 1;
            // Keeps the index inside the list for any size.
            if (index > lastIndex) {
                index = lastIndex;
            }
            num = (Integer) sorted.get(index);
        }
        this.p10Rsrp = num;
        if (this.sinrValues.isEmpty()) {
            this.pctSinrBelow0 = 0.0d;
        } else {
            int negativeCount = 0;
            for (Object value : this.sinrValues) {
                if (((Number) value).intValue() < 0) {
                    negativeCount++;
                    // Kotlin's counting idiom: throwCountOverflow throws if the counter wraps past
                    // Integer.MAX_VALUE.
                    if (negativeCount < 0) {
                        CollectionsKt.throwCountOverflow();
                    }
                }
            }
            // For example, 3 negative values out of 20 give 3 × 100 / 20 = 15.0, exactly the
            // threshold that buildObservations uses for its SINR rule.
            this.pctSinrBelow0 = (negativeCount * 100.0d) / this.sinrValues.size();
        }
        // Buckets: >= -80, -80..-90, -90..-100, -100..-110 and < -110 dBm
        this.rsrpBucketCounts = new int[5];
        for (Object value : this.rsrpValues) {
            int rsrp = ((Number) value).intValue();
            // Each band includes its upper bound: -80 goes to bucket 0, -95 to bucket 2, -110 to
            // bucket 3, and -111 to bucket 4.
            int bucket = rsrp >= -80 ? 0 : rsrp >= -90 ? 1 : rsrp >= -100 ? 2 : rsrp >= -110 ? 3 : 4;
            this.rsrpBucketCounts[bucket]++;
        }
        // Each supplier gets this report and a selector number, and LazyKt.lazy caches its result
        // after the first getValue, so toJson and buildObservations do not repeat the route
        // computations.
        this.networkTimeShares = LazyKt.lazy(new RouteStatsSupplier(this, 1));
        this.distanceMeters = LazyKt.lazy(new RouteStatsSupplier(this, 0));
        this.throughputAvg = LazyKt.lazy(new RouteStatsSupplier(this, 2));
        this.throughputMax = LazyKt.lazy(new RouteStatsSupplier(this, 3));
    }

    /**
     * Locale.US fixes the decimal rules regardless of device locale. %.0f rounds half up, so 12.5
     * becomes "13".
     */
    public static String fmt0(double value) {
        return String.format(Locale.US, "%.0f", value);
    }

    /**
     * Both null and the Integer.MAX_VALUE sentinel become JSONObject.NULL, so a missing value
     * shows as null in the output rather than a number.
     */
    public static Object toJsonInt(Integer value) {
        if (value == null || value.intValue() == Integer.MAX_VALUE) {
            return JSONObject.NULL;
        }
        return value;
    }

    /**
     * JSON cannot represent NaN or infinity, so these become null. Other values are rounded to two
     * decimals: 12.345 × 100 = 1234.5 rounds to 1235, giving 12.35.
     */
    public static Object toJsonRounded(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return JSONObject.NULL;
        }
        return Math.round(value * 100) / 100.0;
    }

    public final List<CellSnapshot2> getReadings() {
        return this.readings;
    }

    /**
     * The first call triggers the lazy supplier, and later calls return the cached value.
     */
    public final double getDistanceMeters() {
        return ((Number) this.distanceMeters.getValue()).doubleValue();
    }

    public final Integer getMinRsrp() {
        return this.minRsrp;
    }

    public final Integer getMaxRsrp() {
        return this.maxRsrp;
    }

    public final Integer getP10Rsrp() {
        return this.p10Rsrp;
    }

    public final double getRsrqAvg() {
        return this.avgRsrq;
    }

    public final double getSinrAvg() {
        return this.avgSinr;
    }

    public final double getPctSinrBelow0() {
        return this.pctSinrBelow0;
    }

    public final List getFallbacks() {
        return this.fallbacks;
    }

    /**
     * Builds a flat JSON summary object by object. Each label list is cut to a fixed size (6
     * carriers, 8 transitions, 5 ping-pong pairs, 10 speed tests, 5 weak spots), which keeps the
     * text bounded for buildPrompt. Spot coordinates are added only when includeLocation is true.
     */
    public final String toJson(boolean includeLocation) {
        try {
            JSONObject json = new JSONObject();
            json.put("duration_s", this.durationS);
            // For example, 12345 m becomes 12.345 km, written as 12.35.
            json.put("distance_km", toJsonRounded(getDistanceMeters() / 1000.0d));
            json.put("readings", this.readings.size());
            JSONObject shares = new JSONObject();
            // The shares map is read with String keys and Number values, and each value is rounded
            // to two decimals.
            for (Object item : ((Map) this.networkTimeShares.getValue()).entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                shares.put((String) entry.getKey(), toJsonRounded(((Number) entry.getValue()).doubleValue()));
            }
            json.put("network_time_share_pct", shares);
            json.put("rsrp_dbm", new JSONObject().put("avg", toJsonRounded(this.avgRsrp)).put("min", toJsonInt(this.minRsrp)).put("max", toJsonInt(this.maxRsrp)).put("p10", toJsonInt(this.p10Rsrp)));
            // Each band is written as a percentage of the valid RSRP readings through
            // rsrpBucketShare, and all bands are 0 when there are none.
            json.put("rsrp_time_share_pct", new JSONObject().put("ge_-80", toJsonRounded(rsrpBucketShare(0))).put("-80_to_-90", toJsonRounded(rsrpBucketShare(1))).put("-90_to_-100", toJsonRounded(rsrpBucketShare(2))).put("-100_to_-110", toJsonRounded(rsrpBucketShare(3))).put("lt_-110", toJsonRounded(rsrpBucketShare(4))));
            json.put("rsrq_db_avg", toJsonRounded(this.avgRsrq));
            json.put("sinr_db", new JSONObject().put("avg", toJsonRounded(this.avgSinr)).put("pct_below_0", toJsonRounded(this.pctSinrBelow0)));
            json.put("phone_rx_throughput_mbps", new JSONObject().put("avg", toJsonRounded(((Number) this.throughputAvg.getValue()).doubleValue())).put("max", toJsonRounded(((Number) this.throughputMax.getValue()).doubleValue())));
            // Counts readings per key produced by CellMapper, orders the pairs with
            // SortComparator, and keeps the first six. Each one is written as "key (n readings)".
            List carriers = CollectionsKt.take(CollectionsKt.sortedWith(MapsKt.toList(GroupingKt.eachCount(new CellMapper(this.readings, 5))), new SortComparator(11)), 6);
            ArrayList carrierLabels = new ArrayList(CollectionsKt.collectionSizeOrDefault(carriers, 10));
            for (Object item : carriers) {
                Pair pair = (Pair) item;
                carrierLabels.add(pair.getFirst() + " (" + pair.getSecond() + " readings)");
            }
            json.put("most_used_carriers", new JSONArray(carrierLabels));
            // The same_pci_frequency_only count comes from countSamePciChanges, and the ping-pong
            // total is the raw size of pingPongs.
            JSONObject cellChangesJson = new JSONObject().put("total", this.cellChanges.size()).put("same_pci_frequency_only", countSamePciChanges()).put("ping_pong_events", this.pingPongs.size());
            // Same grouping pattern applied to cellChanges: pairs are counted per key, sorted, cut
            // to eight, and written as "key: count".
            List transitions = CollectionsKt.take(CollectionsKt.sortedWith(MapsKt.toList(GroupingKt.eachCount(new CellMapper(this.cellChanges, 8))), new SortComparator(14)), 8);
            ArrayList transitionLabels = new ArrayList(CollectionsKt.collectionSizeOrDefault(transitions, 10));
            for (Object item : transitions) {
                Pair pair = (Pair) item;
                transitionLabels.add(pair.getFirst() + ": " + pair.getSecond());
            }
            cellChangesJson.put("most_frequent_transitions", new JSONArray(transitionLabels));
            List pingPongPairs = topPingPongPairs(5);
            ArrayList pingPongLabels = new ArrayList(CollectionsKt.collectionSizeOrDefault(pingPongPairs, 10));
            for (Object item : pingPongPairs) {
                Pair pair = (Pair) item;
                pingPongLabels.add(pair.getFirst() + ": " + pair.getSecond());
            }
            json.put("cell_changes", cellChangesJson.put("most_frequent_ping_pong_pairs", new JSONArray(pingPongLabels)));
            JSONObject outagesJson = new JSONObject().put("count", this.outages.size());
            // Outage durations are summed as whole seconds. The count is the list size, even when
            // durations are zero.
            int totalSeconds = 0;
            Iterator it = this.outages.iterator();
            while (it.hasNext()) {
                totalSeconds += ((Outage) it.next()).durationS;
            }
            json.put("outages", outagesJson.put("total_s", totalSeconds));
            JSONArray speedTestsJson = new JSONArray();
            // Only the first ten speed tests in list order are written. NaN fields become null
            // through toJsonRounded.
            for (Object item : CollectionsKt.take(this.speedTests, 10)) {
                SpeedResult2 sample = (SpeedResult2) item;
                speedTestsJson.put(new JSONObject().put("dl_mbps", toJsonRounded(sample.dlMbps)).put("ul_mbps", toJsonRounded(sample.ulMbps)).put("ping_ms", toJsonRounded(sample.pingMs)));
            }
            json.put("speed_tests", speedTestsJson);
            JSONArray weakSpotsJson = new JSONArray();
            for (Object item : weakSpots(5)) {
                WeakSpot spot = (WeakSpot) item;
                // The offset is whole seconds since the first reading. A PCI equal to
                // Integer.MAX_VALUE is written as null.
                JSONObject spotJson = new JSONObject().put("t_offset_s", (spot.timeMs - this.startMs) / 1000).put("rsrp", spot.rsrp).put("pci", toJsonInt(Integer.valueOf(spot.pci)));
                if (includeLocation) {
                    // Rounding to two decimal places coarsens each position to 0.01 degree, about
                    // 1.1 km in latitude.
                    spotJson.put("approx_lat", Math.round(spot.lat * 100.0d) / 100.0d);
                    spotJson.put("approx_lon", Math.round(spot.lon * 100.0d) / 100.0d);
                }
                weakSpotsJson.put(spotJson);
            }
            json.put("weakest_spots", weakSpotsJson);
            // The observation sentences are always present, because buildObservations adds a
            // default sentence when no rule fires.
            json.put("rule_based_observations", new JSONArray((Collection) buildObservations()));
            String jSONObject = json.toString();
            Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
            return jSONObject;
        } catch (Throwable thrown) {
            // JSONObject.put declares the checked JSONException. Wrapping the body lets it
            // propagate as-is without a throws clause on toJson.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only the exact code "ar" selects Arabic, and every other value gives English. A null
     * language throws a NullPointerException at equals. The summary JSON from toJson is appended
     * after the fixed instructions.
     */
    public final String buildPrompt(String language, boolean includeLocation) {
        String languageName = language.equals("ar") ? "Arabic" : "English";
        String systemPrompt = new StringBuilder().append("You are an experienced LTE/NR radio network optimization engineer. Analyze this drive-test SUMMARY recorded with an Android phone (serving-cell measurements only, no neighbor cells).\nRules: use ONLY the numbers in the JSON, never invent data, say clearly when something cannot be concluded, present causes as hypotheses to verify, and do not use markdown tables.\nWrite in ").append(languageName).append(". Keep technical terms (RSRP, RSRQ, SINR, PCI, EARFCN, handover, A3, TTT, hysteresis) in English.\nStructure the answer with these headings, each line starting with \"## \": Overall assessment; Coverage and quality; Mobility (cell changes, ping-pong, inter-frequency); Interruptions; Prioritized recommendations; Limits of this data.\nIn the recommendations give concrete actions (handover hysteresis / time-to-trigger / A3 offset, neighbor relations, reselection priorities, antenna tilt or azimuth, new site or small cell) as suggestions to verify with network data. Keep it concise (about 350-500 words).\nDATA (JSON):\n").append(toJson(includeLocation)).toString();
        return systemPrompt;
    }

    public final double rsrpBucketShare(int index) {
        // For example, 4 of 40 valid values in a bucket give 10.0. An empty rsrpValues returns 0.0
        // instead of dividing by zero.
        return this.rsrpValues.isEmpty() ? 0.0d : (this.rsrpBucketCounts[index] * 100.0d) / this.rsrpValues.size();
    }

    /**
     * Counts the cell changes whose PCI is the same before and after. toJson reports this count as
     * same_pci_frequency_only, and buildObservations reports it when it reaches 3 or more.
     */
    public final int countSamePciChanges() {
        Collection changes = this.cellChanges;
        if ((changes instanceof Collection) && changes.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (Object element : changes) {
            CellChange change = (CellChange) element;
            // A change counts when the PCI before and after is the same.
            if (change.fromPci == change.toPci) {
                count++;
                if (count < 0) {
                    CollectionsKt.throwCountOverflow();
                }
            }
        }
        return count;
    }

    public final int totalFallbackSeconds() {
        int total = 0;
        Iterator it = this.fallbacks.iterator();
        while (it.hasNext()) {
            FallbackEvent fallback = (FallbackEvent) it.next();
            // Each event is truncated to whole seconds before summing, so two 1.9 s fallbacks add
            // up to 2 s, not 3.
            total += (int) ((fallback.endMs - fallback.startMs) / 1000);
        }
        return total;
    }

    /**
     * Applies fixed threshold rules in a set order: coverage, SINR quality, ping-pong, same-PCI
     * changes, change rate per km, fallbacks, calls, outages, then speed tests. Each rule that
     * fires appends one English sentence. If none fires, the single default sentence is returned.
     */
    public final ArrayList buildObservations() {
        String str;
        ArrayList out = new ArrayList();
        if (!this.rsrpValues.isEmpty()) {
            double weakShare = rsrpBucketShare(4);
            double goodShare = rsrpBucketShare(0) + rsrpBucketShare(1);
            // Thresholds use the share below -110 dBm. For example, 12 % fires the strong message,
            // 5 % the milder one, and 2 % neither.
            if (weakShare >= 10.0d) {
                out.add("Coverage: " + fmt0(weakShare) + "% of the readings are below -110 dBm. Check the weakest spots (antenna tilt/azimuth, obstruction, or a coverage gap that may need a new site or small cell).");
            } else if (weakShare >= 3.0d) {
                out.add("Coverage: " + fmt0(weakShare) + "% of the readings are below -110 dBm (isolated weak areas, see the weakest spots).");
            }
            // The good share adds the buckets at or above -90 dBm. For example, 60 % + 25 % = 85 %
            // passes the 80 % threshold.
            if (goodShare >= 80.0d) {
                out.add("Coverage is generally good: " + fmt0(goodShare) + "% of the readings are at or above -90 dBm.");
            }
        }
        // A NaN average RSRP still lets this rule fire, so a high share of negative SINR is
        // reported even when no RSRP was valid.
        if (!this.sinrValues.isEmpty() && this.pctSinrBelow0 >= 15.0d && (Double.isNaN(this.avgRsrp) || this.avgRsrp > -100.0d)) {
            out.add("Quality: SINR is below 0 dB for " + fmt0(this.pctSinrBelow0) + "% of the readings although the average RSRP is acceptable. This pattern can indicate interference or overlapping cells (overshooting sites, same-frequency neighbors, PCI mod 3 conflicts) - a hypothesis to verify with network data.");
        }
        if (!this.pingPongs.isEmpty()) {
            // The top pair comes from the same count-and-sort as toJson. If the list is empty, the
            // pair text is left out.
            Pair top = (Pair) CollectionsKt.firstOrNull(topPingPongPairs(1));
            StringBuilder sb = new StringBuilder().append("Ping-pong: ").append(this.pingPongs.size()).append(" event(s).");
            if (top != null) {
                str = " Most frequent pair: " + top.getFirst() + " (" + top.getSecond() + " times).";
            } else {
                str = "";
            }
            out.add(sb.append(str).append(" Consider a larger handover hysteresis or time-to-trigger, or a different A3 offset between these cells, and review the overlap between them.").toString());
        }
        // countSamePciChanges runs again when the message is built, which re-scans cellChanges.
        if (countSamePciChanges() >= 3) {
            out.add("Frequency changes with the same PCI: " + countSamePciChanges() + ". Check inter-frequency reselection and handover settings (priorities, thresholds, A3/A5) to avoid unnecessary moves between carriers.");
        }
        double distKm = getDistanceMeters() / 1000.0d;
        // Rates over routes shorter than 0.3 km are skipped. For example, 12 changes over 1.0 km
        // gives 12 per km, which is reported, while 3 changes over 0.1 km never reaches the
        // division.
        if (!this.cellChanges.isEmpty() && distKm >= 0.3d) {
            double changesPerKm = this.cellChanges.size() / distKm;
            if (changesPerKm >= 10.0d) {
                out.add("Mobility: " + fmt0(changesPerKm) + " cell changes per km, which is high. Check neighbor relations and the overlap along this route.");
            }
        }
        if (!this.fallbacks.isEmpty()) {
            int weakLteCount = 0;
            for (Object element : this.fallbacks) {
                int lastLteRsrp = ((FallbackEvent) element).rsrpBefore;
                // Only events with a known last LTE RSRP are counted here, so the sentinel value
                // is never treated as weak.
                if (lastLteRsrp != Integer.MAX_VALUE && lastLteRsrp <= -110) {
                    weakLteCount++;
                    if (weakLteCount < 0) {
                        CollectionsKt.throwCountOverflow();
                    }
                }
            }
            int knownLteCount = 0;
            for (Object element : this.fallbacks) {
                if (((FallbackEvent) element).rsrpBefore != Integer.MAX_VALUE) {
                    knownLteCount++;
                    if (knownLteCount < 0) {
                        CollectionsKt.throwCountOverflow();
                    }
                }
            }
            // Math.max(1, durationS) avoids dividing by zero for recordings under one second. For
            // example, 30 s of fallback in 600 s gives 5 %. The weak-LTE clause is left out when
            // no event has a known RSRP.
            out.add(new StringBuilder().append("Fallback: the phone left LTE for 3G/2G ").append(this.fallbacks.size()).append(" time(s), ").append(totalFallbackSeconds()).append(" s in total (").append(fmt0((totalFallbackSeconds() * 100.0d) / Math.max(1, this.durationS))).append("% of the recording).").append(knownLteCount > 0 ? " In " + weakLteCount + " of " + knownLteCount + " cases the last LTE RSRP was -110 dBm or lower, which points to a coverage hole rather than a mobility fault." : "").append(" Check the locations in the fallback table, and the return thresholds to LTE (the phone stays on 3G until the LTE layer is strong enough again).").toString());
        }
        if (!this.calls.isEmpty()) {
            int problemCalls = 0;
            for (Object element : this.calls) {
                String status = ((CallRecord) element).text;
                // Counted when the call fell back to 3G/2G or did not complete
                if (!StringsKt.contains(status, "3G", false) && !StringsKt.contains(status, "2G", false) && StringsKt.contains(status, "completed", false)) {
                    continue;
                }
                problemCalls++;
                if (problemCalls < 0) {
                    CollectionsKt.throwCountOverflow();
                }
            }
            out.add("Calls: " + this.calls.size() + " call(s) in this recording, " + problemCalls + " with a fallback to 3G/2G or not completed. Call quality (loss, jitter) cannot be measured without root; only the radio conditions during each call are logged.");
        }
        if (!this.outages.isEmpty()) {
            int i = 0;
            for (Object element : this.outages) {
                i += ((Outage) element).durationS;
            }
            // Uses the same whole-second sum as the outage total in toJson.
            out.add("Interruptions: " + this.outages.size() + " loss(es) of service (total " + i + " s). Check the locations listed in this report for coverage holes or radio link failures.");
        }
        if (!this.speedTests.isEmpty()) {
            ArrayList downloads = new ArrayList(CollectionsKt.collectionSizeOrDefault(this.speedTests, 10));
            for (Object element : this.speedTests) {
                downloads.add(Double.valueOf(((SpeedResult2) element).dlMbps));
            }
            ArrayList speeds = new ArrayList();
            // NaN download results are dropped before averaging. If all of them are NaN, the rule
            // does not fire.
            for (Object value : downloads) {
                if (!Double.isNaN(((Number) value).doubleValue())) {
                    speeds.add(value);
                }
            }
            // Fires only when the average download is below 10 Mbps and the average RSRP is valid
            // and above -100 dBm. An average of 6 Mbps at -95 dBm fires it, while the same speed
            // at -105 dBm does not.
            if (!speeds.isEmpty() && CollectionsKt.averageOfDouble(speeds) < 10.0d && !Double.isNaN(this.avgRsrp) && this.avgRsrp > -100.0d) {
                out.add("Throughput: the average speed-test download is low (" + fmt0(CollectionsKt.averageOfDouble(speeds)) + " Mbps) although the signal level is acceptable. Check load, bandwidth and SINR in the places where the tests were made.");
            }
        }
        if (out.isEmpty()) {
            out.add("No clear problem was detected in this recording.");
        }
        return out;
    }

    public final List topPingPongPairs(int limit) {
        // Counts ping-pong events per key from CellMapper, sorts the pairs with SortComparator,
        // and returns at most limit of them. A limit larger than the number of pairs returns all
        // of them.
        return CollectionsKt.take(CollectionsKt.sortedWith(MapsKt.toList(GroupingKt.eachCount(new CellMapper(this.pingPongs, 7))), new SortComparator(13)), limit);
    }

    /**
     * Keeps the readings that have a position and a valid RSRP, orders them with SortComparator,
     * and picks them in that order. A reading closer than 50 m to an already picked spot is left
     * out, and the loop stops once limit spots are picked.
     */
    public final ArrayList weakSpots(int limit) {
        ArrayList candidates = new ArrayList();
        Iterator it = this.readings.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            CellSnapshot2 reading = (CellSnapshot2) element;
            if (reading.lat != null && reading.lon != null && reading.rsrp != Integer.MAX_VALUE) {
                candidates.add(element);
            }
        }
        List sortedReadings = CollectionsKt.sortedWith(candidates, new SortComparator(15));
        ArrayList selected = new ArrayList();
        // A single-element array that Location.distanceBetween fills with the distance in metres.
        // It is reused for every comparison.
        float[] dist = new float[1];
        for (Object element : sortedReadings) {
            CellSnapshot2 reading = (CellSnapshot2) element;
            Double dLat = reading.lat;
            if (dLat != null) {
                double lat = dLat.doubleValue();
                Double dLon = reading.lon;
                if (dLon != null) {
                    double lon = dLon.doubleValue();
                    Iterator spots = selected.iterator();
                    // A reading within 50 m of an already selected spot is skipped
                    while (true) {
                        if (spots.hasNext()) {
                            WeakSpot spot = (WeakSpot) spots.next();
                            Location.distanceBetween(spot.lat, spot.lon, lat, lon, dist);
                            // When the distance is 50 m or more, the next picked spot is checked.
                            // A nearer spot falls through to break, which skips this reading.
                            if (!(dist[0] < 50.0f)) {
                                continue;
                            }
                        } else {
                            selected.add(new WeakSpot(lat, lon, reading.rsrp, reading.pci, reading.timestamp));
                        }
                        // Checked after both adding and skipping, so the method returns as soon as
                        // limit spots exist. A limit of 0 or less still picks one spot before
                        // returning.
                        if (selected.size() >= limit) {
                            return selected;
                        }
                        break;
                    }
                }
            }
        }
        return selected;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast does nothing at runtime and the original throwable
        // propagates unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
