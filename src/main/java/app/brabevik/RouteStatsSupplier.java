/*
 * Computes one statistic over a drive-test report's readings each time invoke is called, with kind
 * chosen at construction: 0 gives distance travelled in metres, 1 a map of percentage share per
 * network, 2 the mean rxMbps, and any other value the peak rxMbps. Each call rescans the report's
 * lists, so results follow whatever the report holds at that moment and nothing is cached. Results
 * come back as Object, a Double or a map, so callers must cast according to kind.
 */
package app.brabevik;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.GroupingKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class RouteStatsSupplier extends kotlin.jvm.internal.Lambda implements Function0 {
    public final int kind;
    public final DriveTestReport route;

    public RouteStatsSupplier(DriveTestReport route, int kind) {
        super(0);
        this.kind = kind;
        this.route = route;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Distance travelled: steps shorter than 3 m or longer than 300 m are ignored
                Double prevLon = null;
                // Both previous coordinates stay null until the first reading with a full
                // position, so that first fix only sets the starting point.
                Double prevLat = null;
                float[] results = new float[1];
                double total = 0.0d;
                for (CellSnapshot2 snapshot : (List<CellSnapshot2>) this.route.readings) {
                    Double lat = snapshot.lat;
                    // Readings missing either coordinate are skipped and do not reset the previous
                    // point, so the next full fix is measured from the last good one.
                    if (lat == null) {
                        continue;
                    } else {
                        Double lon = snapshot.lon;
                        if (lon != null) {
                            if (!(prevLon == null || prevLat == null)) {
                                Location.distanceBetween(prevLat.doubleValue(), prevLon.doubleValue(), lat.doubleValue(), lon.doubleValue(), results);
                                float distance = results[0];
                                // Location.distanceBetween fills results[0] with metres; a step
                                // outside 3 to 300 m is dropped but the previous point still moves
                                // on, so fixes 2 m apart each add nothing and a 500 m jump is lost
                                // rather than carried into the next step.
                                if (3.0f <= distance && distance <= 300.0f) {
                                    total += (double) distance;
                                }
                            }
                            prevLat = lat;
                            prevLon = lon;
                        }
                    }
                }
                return total;
            case 1:
                // Share per network in percent: by time when network changes are known, else by sample count
                if (!this.route.ratChanges.isEmpty()) {
                    List list = this.route.readings;
                    ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));

                    for (CellSnapshot2 snapshot : (List<CellSnapshot2>) list) {
                        arrayList.add(new Pair(Long.valueOf(snapshot.timestamp), snapshot.net));
                    }
                    Iterable iterable = this.route.ratChanges;
                    ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                    for (NetSample netSample : (Iterable<NetSample>) iterable) {
                        arrayList2.add(new Pair(Long.valueOf(netSample.time), netSample.net));
                    }
                    // Readings and network-change events are merged as (time, network) pairs, so a
                    // change logged between two samples starts its own interval.
                    List sorted = CollectionsKt.sortedWith(CollectionsKt.plus(arrayList, arrayList2), new SortComparator(12));
                    HashMap hashMap = new HashMap();
                    int size = sorted.size();
                    for (int i = 0; i < size; i++) {
                        int next = i + 1;
                        // Each entry is credited with the gap to the next entry, capped at 10000
                        // time units, and the final entry gets a fixed 1000; e.g. times 0, 4000,
                        // 20000 with networks A, B, A give A 4000+1000 and B 10000, which become
                        // 33.3% and 66.7%.
                        long span = next < sorted.size()
                                ? Math.min(((Number) ((Pair) sorted.get(next)).getFirst()).longValue() - ((Number) ((Pair) sorted.get(i)).getFirst()).longValue(), 10000L)
                                : 1000L;
                        Object key = ((Pair) sorted.get(i)).getSecond();
                        Long previous = (Long) hashMap.get(key);
                        if (previous == null) {
                            previous = 0L;
                        }
                        hashMap.put(key, previous + span);
                    }
                    Iterable<Number> values = hashMap.values();
                    Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
                    Iterator it = values.iterator();
                    long sum = 0;
                    while (it.hasNext()) {
                        sum += ((Number) it.next()).longValue();
                    }
                    // The divisor never drops below 1, so the division stays defined even if the
                    // credited spans sum to zero or less.
                    long divisor = 1;
                    if (sum >= 1) {
                        divisor = sum;
                    }
                    LinkedHashMap linkedHashMap = new LinkedHashMap(MapsKt.mapCapacity(hashMap.size()));
                    for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                        linkedHashMap.put(entry.getKey(), (((Number) entry.getValue()).doubleValue() * 100.0d) / divisor);
                    }
                    return linkedHashMap;
                }
                // Without network changes, shares are counted per key from CellMapper over the
                // readings; an empty readings list yields an empty map, since the loop that
                // divides by its size never runs.
                List list2 = this.route.readings;
                Map counts = GroupingKt.eachCount(new CellMapper(list2, 6));
                LinkedHashMap linkedHashMap2 = new LinkedHashMap(MapsKt.mapCapacity(counts.size()));
                for (Map.Entry entry2 : (Set<Map.Entry>) counts.entrySet()) {
                    linkedHashMap2.put(entry2.getKey(), (((Number) entry2.getValue()).doubleValue() * 100.0d) / list2.size());
                }
                return linkedHashMap2;
            case 2:
                Iterable<CellSnapshot2> iterable2 = this.route.readings;
                ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable2, 10));
                for (CellSnapshot2 snapshot : iterable2) {
                    arrayList3.add(snapshot.rxMbps);
                }
                ArrayList arrayList4 = new ArrayList();
                for (Object next : arrayList3) {
                    double doubleValue = ((Number) next).doubleValue();
                    // NaN samples and those of 0.5 or less are left out of the mean; if nothing
                    // remains the result is NaN instead of an exception.
                    if (!Double.isNaN(doubleValue) && doubleValue > 0.5d) {
                        arrayList4.add(next);
                    }
                }
                return arrayList4.isEmpty() ? Double.NaN : CollectionsKt.averageOfDouble(arrayList4);
            default:
                Iterable<CellSnapshot2> iterable3 = this.route.readings;
                ArrayList arrayList5 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable3, 10));
                for (CellSnapshot2 snapshot : iterable3) {
                    arrayList5.add(snapshot.rxMbps);
                }
                ArrayList arrayList6 = new ArrayList();
                for (Object next2 : arrayList5) {
                    // Only NaN is filtered here, so zero and small values still count toward the
                    // peak; NaN is returned when there are no readings or only NaN ones.
                    if (!Double.isNaN(((Number) next2).doubleValue())) {
                        arrayList6.add(next2);
                    }
                }
                Double value = CollectionsKt.maxOrNull((Iterable<Double>) arrayList6);
                if (value != null) {
                    return (Object) value.doubleValue();
                }
                return Double.NaN;
        }
    }
}
