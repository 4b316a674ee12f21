/*
 * Turns a list of tower sectors or drive recordings into one plain-text radio network report,
 * chosen by the stored kind each time invoke runs. The constructor only stores the list and the
 * kind. invoke either delegates to pciAudit, pciReplan or azimuthOverlapAudit, or builds the
 * baseline anomaly or coverage-grid report inline. Each report filters its input, compares sectors
 * pair by pair or grid square by grid square, and formats the counts with the ViewUtilsKt helpers.
 * The anomaly and coverage reports also overwrite the shared static OverlayData fields (rects,
 * legend, sites, loaded, summary), so every run replaces what an earlier run put there.
 */
package app.brabevik;

import android.graphics.Color;
import android.location.Location;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.math.MathKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Report builder run as a no-argument function: invoke picks the report by kind (0 anomaly vs
 * baseline, 1 PCI audit, 2 PCI re-plan, 3 azimuth overlap, any other value coverage gap / overlap)
 * and returns its text. For kind 0 the list holds Pairs of two strings that are handed to
 * CellAnalysis2.parseLog. For every other kind it holds Site objects, and the casts below rely
 * on that.
 */
public final class CellReport extends Lambda implements Function0 {
    /**
     * Read only by the switch in invoke, so a report is recomputed from scratch on every call.
     */
    public final int kind;
    /**
     * Raw list with no element type. Each report casts elements without checking, so a list that
     * does not match the kind fails with ClassCastException at the first element it touches.
     */
    public final List sites;

    public CellReport(List sites, int kind) {
        // Arity 0 for the Lambda base class, matching the no-argument Function0 contract.
        super(0);
        this.kind = kind;
        this.sites = sites;
    }

    /**
     * Keeps sectors that have a PCI and tests every unordered pair once. A pair is skipped if both
     * EARFCNs are known and differ, if it is an exact duplicate entry, or if the two sectors are
     * different technologies. Within 1000 m, an equal PCI is a collision. A different PCI more
     * than 1 m away is a clash when CellAnalysis2.modConflicts returns entries. The text then
     * gives the mod 3 spread for each technology and the top 10 collisions and top 15 clashes.
     */
    private final Object pciAudit() {
        Iterable towers = this.sites;
        Intrinsics.checkNotNullParameter(towers, "sites");
        // Only sectors with a non-null PCI get here, which is what keeps the later checkNotNull
        // calls on pci from throwing.
        ArrayList destination = new ArrayList<>();
        for (Object next : towers) {
            if (((Site) next).pci != null) {
                destination.add(next);
            }
        }
        String sb;
        // With zero or one PCI-bearing sector there is no pair to compare, so only the hint text
        // comes back.
        if (destination.size() < 2) {
            sb = "The tower file needs PCIs on at least two sectors. Import towers with a pci column, or add \"PCI 287\" in the names.\n";
        } else {
            // Reused output buffer for Location.distanceBetween, which writes the distance in
            // metres into index 0 and the initial bearing into index 1. Only index 0 is read here.
            float[] results = new float[2];
            ArrayList collisions = new ArrayList<>();
            ArrayList clashes = new ArrayList<>();
            int size = destination.size();
            // The j = i + 1 start visits each unordered pair exactly once, so 100 sectors cost
            // 4950 comparisons and no pair appears twice in the lists.
            for (int i = 0; i < size; i++) {
                for (int j = i + 1; j < size; j++) {
                    Site single8 = (Site) destination.get(i);
                    Site single9 = (Site) destination.get(j);
                    Integer earfcn = single8.earfcn;
                    Integer earfcn2;
                    // A pair is compared when either EARFCN is unknown or both are equal. For
                    // example 1300 and 6300 are skipped, while null and 1300 are compared.
                    if (earfcn == null || (earfcn2 = single9.earfcn) == null || earfcn.equals(earfcn2)) {
                        // Skips only entries identical in latitude, longitude and azimuth, using
                        // exact double comparison. A NaN azimuth is never equal to itself, so two
                        // same-place entries that both lack an azimuth are still compared.
                        if (single8.lat != single9.lat || single8.lon != single9.lon || single8.azimuth != single9.azimuth) {
                            Integer pci = single8.pci;
                            String technology;
                            // Technology rule: a PCI above 503 means NR; otherwise an EARFCN above
                            // 65535 means NR; otherwise LTE, including when the EARFCN is null.
                            // For example PCI 287 on 630000 is NR, and PCI 287 with no EARFCN is
                            // LTE. The same rule is repeated for the second sector and in both
                            // split loops below.
                            if (pci == null || pci.intValue() <= 503) {
                                Integer channel = single8.earfcn;
                                if (channel == null || channel.intValue() <= 65535) {
                                    technology = "LTE";
                                } else {
                                    technology = "NR";
                                }
                            } else {
                                technology = "NR";
                            }
                            Integer pci2 = single9.pci;
                            String technology2;
                            if (pci2 == null || pci2.intValue() <= 503) {
                                Integer channel = single9.earfcn;
                                if (channel == null || channel.intValue() <= 65535) {
                                    technology2 = "LTE";
                                } else {
                                    technology2 = "NR";
                                }
                            } else {
                                technology2 = "NR";
                            }
                            // Only sectors of the same technology are compared, so an LTE and an
                            // NR sector with the same PCI are never reported.
                            if (technology.equals(technology2)) {
                                Location.distanceBetween(single8.lat, single8.lon, single9.lat, single9.lon, results);
                                double distance = results[0];
                                // The comparison is negated, so exactly 1000 m still counts as
                                // near, and a NaN distance would also pass.
                                if (!(distance > 1000.0)) {
                                    if (Intrinsics.areEqual(pci, pci2)) {
                                        collisions.add(new CellPair3(single8, single9, distance, EmptyList.INSTANCE));
                                    } else if (distance > 1.0) {
                                        Intrinsics.checkNotNull(pci);
                                        int pciValue = pci;
                                        Intrinsics.checkNotNull(pci2);
                                        // Receives both PCIs and the technology string. The
                                        // returned list is kept as the pair's items and later
                                        // printed joined with " + ". An empty list means the pair
                                        // is not a clash.
                                        ArrayList modConflicts = CellAnalysis2.modConflicts(pciValue, pci2, technology);
                                        if (!modConflicts.isEmpty()) {
                                            clashes.add(new CellPair3(single8, single9, distance, modConflicts));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            StringBuilder builder = new StringBuilder();
            builder.append("PCI AUDIT  (" + destination.size() + " sectors with a PCI, whole tower file)");
            builder.append("\n\n");
            // Splits the PCI-bearing sectors by the same technology rule into an LTE list and an
            // NR list. Every sector lands in exactly one, and each list gets its own spread line
            // only when it is non-empty.
            ArrayList lteSites = new ArrayList<>();
            for (Object next : destination) {
                Site site = (Site) next;
                Integer pci = site.pci;
                String technology;
                if (pci == null || pci.intValue() <= 503) {
                    Integer channel = site.earfcn;
                    if (channel == null || channel.intValue() <= 65535) {
                        technology = "LTE";
                    } else {
                        technology = "NR";
                    }
                } else {
                    technology = "NR";
                }
                if (technology.equals("LTE")) {
                    lteSites.add(next);
                }
            }
            ArrayList nrSites = new ArrayList<>();
            for (Object next : destination) {
                Site site = (Site) next;
                Integer pci = site.pci;
                String technology;
                if (pci == null || pci.intValue() <= 503) {
                    Integer channel = site.earfcn;
                    if (channel == null || channel.intValue() <= 65535) {
                        technology = "LTE";
                    } else {
                        technology = "NR";
                    }
                } else {
                    technology = "NR";
                }
                if (technology.equals("NR")) {
                    nrSites.add(next);
                }
            }
            if (!lteSites.isEmpty()) {
                // Tallies PCI mod 3. For PCIs 287, 288 and 290 the remainders are 2, 0 and 2, so
                // the line reads 0: 1, 1: 0, 2: 2.
                int[] counts = new int[3];
                for (Site site : (ArrayList<Site>) lteSites) {
                    Integer pci = site.pci;
                    Intrinsics.checkNotNull(pci);
                    counts[pci.intValue() % 3]++;
                }
                builder.append(ViewUtilsKt.newBuilderMixed("LTE PCI mod 3 spread (", lteSites.size(), " sectors):  0: ", counts[0], "   1: ")
                        .append(counts[1]).append("   2: ").append(counts[2]).toString());
                builder.append("\n");
            }
            if (!nrSites.isEmpty()) {
                int[] counts = new int[3];
                for (Site site : (ArrayList<Site>) nrSites) {
                    Integer pci = site.pci;
                    Intrinsics.checkNotNull(pci);
                    counts[pci.intValue() % 3]++;
                }
                builder.append(ViewUtilsKt.newBuilderMixed("NR PCI mod 3 spread (", nrSites.size(), " sectors):  0: ", counts[0], "   1: ")
                        .append(counts[1]).append("   2: ").append(counts[2]).toString());
                builder.append("\n");
            }
            builder.append("(about one third each is healthy; a gap above 5% points leaves some shift overloaded)\n\n");
            builder.append("Same PCI within 1 km (collision / confusion): " + collisions.size());
            builder.append("\n");
            // The heading shows the full collision count, but only the first 10 after sorting with
            // KeyComparator(13) are listed, and no "more" line follows for this list.
            for (CellPair3 pair : (List<CellPair3>) CollectionsKt.take(CollectionsKt.sortedWith(collisions, new KeyComparator(13)), 10)) {
                String describe1 = CellAnalysis2.describePciCell(pair.siteA);
                String describe2 = CellAnalysis2.describePciCell(pair.siteB);
                // The cast truncates toward zero, so 999.7 m prints as 999 m.
                int meters = (int) pair.value;
                builder.append(ViewUtilsKt.newBuilderStrings("  ", describe1, "  <->  ", describe2, "   ").append(meters).append(" m").toString());
                builder.append("\n");
            }
            builder.append("\n");
            builder.append("Reference-signal clash within 1 km (same PCI group, different PCI): " + clashes.size());
            builder.append("\n");
            KeyComparator byKey = new KeyComparator(12);
            // Clashes are ordered by a ChainedComparator wrapping KeyComparator(12), and at most
            // 15 are listed. The overflow line below covers the rest.
            for (CellPair3 pair : (List<CellPair3>) CollectionsKt.take(CollectionsKt.sortedWith(clashes, new ChainedComparator(0, byKey)), 15)) {
                String describe1 = CellAnalysis2.describePciCell(pair.siteA);
                String describe2 = CellAnalysis2.describePciCell(pair.siteB);
                // A limit of -1 disables truncation, so every entry from modConflicts is joined
                // with " + ".
                String groups = CollectionsKt.joinToString(pair.items, " + ", "", "", -1, "...", null);
                int meters = (int) pair.value;
                builder.append(ViewUtilsKt.newBuilderStrings("  ", describe1, "  <->  ", describe2, "   ").append(groups).append("   ").append(meters).append(" m")
                        .toString());
                builder.append("\n");
            }
            if (clashes.size() > 15) {
                ViewUtilsKt.appendGroupAndTail("  ... and ", clashes.size() - 15, " more", builder, "\n");
            }
            // Finds the largest entry count over all clashes. It is null when there are no
            // clashes, which the test below treats as 0.
            Iterator iterator = clashes.iterator();
            Integer maxGroups;
            if (!iterator.hasNext()) {
                maxGroups = null;
            } else {
                maxGroups = ((CellPair3) iterator.next()).items.size();
                while (iterator.hasNext()) {
                    Integer groupCount = ((CellPair3) iterator.next()).items.size();
                    if (maxGroups.compareTo(groupCount) < 0) {
                        maxGroups = groupCount;
                    }
                }
            }
            // The multi-group advice appears only if at least one clash pair carries two or more
            // entries from modConflicts.
            if ((maxGroups != null ? maxGroups.intValue() : 0) >= 2) {
                builder.append("\nPairs sharing more than one group (e.g. mod 6, which also means mod 3) are the first to fix.\n");
            }
            // Adds the closing guidance to the builder and returns the finished text. This becomes
            // the method result in the non-empty case.
            sb = ViewUtilsKt.buildChecked(builder,
                    "\nSame-site sectors sharing a group are the first to fix; then the closest pairs. Neighbours of one cell should use different PCI groups.\nRadius 1 km is a working choice for 'neighbour'; measured overlap is better (see Drive PCI audit / Problem finder).\n",
                    "toString(...)");
        }
        return sb;
    }

    /**
     * Greedy PCI re-plan. Sectors on the same or an unknown EARFCN within 3 km become neighbours,
     * each edge carrying its distance and a flag. Three passes then visit the sectors and try
     * every PCI from 0 to 503 for each one whose CellAnalysis2.scorePairs cost is positive, adding
     * a penalty for moving away from the original PCI. The counts from CellAnalysis2.countPairs
     * before and after are printed, followed by up to 30 changed sectors with their own before and
     * after figures.
     */
    private final Object pciReplan() {
        Iterable towers = this.sites;
        Intrinsics.checkNotNullParameter(towers, "sites");
        ArrayList destination = new ArrayList<>();
        for (Object next : towers) {
            if (((Site) next).pci != null) {
                destination.add(next);
            }
        }
        // Three PCI-bearing sectors are the minimum here; fewer returns the hint text.
        if (destination.size() < 3) {
            return "The tower file needs PCIs on at least three sectors.\n";
        }
        int size = destination.size();
        // value is the working plan, changed in place by the passes. The unboxed copy below keeps
        // the starting PCIs for the change penalty and for the before columns.
        int[] value = new int[size];
        for (int i = 0; i < size; ++i) {
            Integer pci = ((Site) destination.get(i)).pci;
            Intrinsics.checkNotNull(pci);
            value[i] = pci;
        }
        int[] original = Arrays.copyOf(value, size);
        // Adjacency list per sector index. Every edge is added to both ends as Triple(other index,
        // metres, flag), so the graph is symmetric.
        ArrayList[] array = new ArrayList[size];
        for (int j = 0; j < size; ++j) {
            array[j] = new ArrayList<>();
        }
        for (int k = 0; k < size; ++k) {
            for (int l = k + 1; l < size; ++l) {
                Site single = (Site) destination.get(k);
                Site single2 = (Site) destination.get(l);
                Integer earfcn = single.earfcn;
                Integer earfcn2;
                // Same EARFCN filter as the audit: the pair is linked unless both carriers are
                // known and different.
                if (earfcn == null || (earfcn2 = single2.earfcn) == null || earfcn.equals(earfcn2)) {
                    double n = CoverageModel.distanceMeters(single.lat, single.lon, single2.lat, single2.lon);
                    if (n <= 3000.0) {
                        // The flag is false only when the two sectors are at least 5 m apart and
                        // isSimilarHeading is false in both argument orders. Co-located entries
                        // under 5 m are always flagged true.
                        if (!(n < 5.0) && !CellAnalysis2.isSimilarHeading(single, single2) && !CellAnalysis2.isSimilarHeading(single2, single)) {
                            boolean n2 = false;
                            array[k].add(new Triple(Integer.valueOf(l), Double.valueOf(n), Boolean.valueOf(n2)));
                            array[l].add(new Triple(Integer.valueOf(k), Double.valueOf(n), Boolean.valueOf(n2)));
                        } else {
                            boolean n2 = true;
                            array[k].add(new Triple(Integer.valueOf(l), Double.valueOf(n), Boolean.valueOf(n2)));
                            array[l].add(new Triple(Integer.valueOf(k), Double.valueOf(n), Boolean.valueOf(n2)));
                        }
                    }
                }
            }
        }
        // Counts on the untouched plan, taken before any pass runs. Its first, second and third
        // parts fill the "now" column of the three summary rows.
        Triple pairs = CellAnalysis2.countPairs(size, array, value);
        // Three full passes. Because value is updated in place, later sectors and later passes
        // score against PCIs already changed earlier.
        for (int n3 = 0; n3 < 3; ++n3) {
            // The visiting order comes from IndexFilter over the current plan and graph, and is
            // rebuilt at the start of each pass.
            for (Number number : (List<Number>) CollectionsKt.sortedWith(RangesKt.until(0, size), new IndexFilter(value, array, 0))) {
                int intValue = number.intValue();
                double scorePairs = CellAnalysis2.scorePairs(array, value, intValue, value[intValue]);
                // A sector whose current cost is zero or less is left untouched in this pass.
                if (scorePairs <= 0.0) {
                    continue;
                }
                int i2 = value[intValue];
                // Tries every PCI from 0 to 503 except the current one.
                for (int n4 = 0; n4 < 504; ++n4) {
                    if (n4 != value[intValue]) {
                        // Cost of a candidate is its raw score, plus 4 if it differs from the
                        // original PCI, minus 4 if the current PCI already differs. Say a sector
                        // still on its original PCI has cost 12 and a candidate scores 2: 2 + 4 =
                        // 6 is below 12 - 5 = 7, so it is taken. Later candidates must then beat 6
                        // - 5 = 1, because the best cost becomes the bar.
                        double n5 = CellAnalysis2.scorePairs(array, value, intValue, n4) + ((n4 != original[intValue]) ? 4.0 : 0.0)
                                - ((value[intValue] != original[intValue]) ? 4.0 : 0.0);
                        if (n5 < scorePairs - 5.0) {
                            scorePairs = n5;
                            i2 = n4;
                        }
                    }
                }
                // Writes the best candidate. It stays the current PCI when none beat the current
                // cost by more than 5.
                value[intValue] = i2;
            }
        }
        Triple pairs2 = CellAnalysis2.countPairs(size, array, value);
        StringBuilder sb = new StringBuilder();
        ViewUtilsKt.appendGroupAndTail("PCI RE-PLAN  (", destination.size(), " sectors)", sb, "\n\n                        now   after\n");
        Locale us = Locale.US;
        ViewUtilsKt.appendFormatted(new Object[]{pairs.getFirst(), pairs2.getFirst()}, 2, us, "same PCI within 3 km  %5d  %5d", sb);
        sb.append("\n");
        Object facingBefore = pairs.getSecond();
        Object facingAfter = pairs2.getSecond();
        ViewUtilsKt.appendFormatted(new Object[]{facingBefore, facingAfter}, 2, us, "mod 3 clash, facing   %5d  %5d", sb);
        sb.append("\n");
        ViewUtilsKt.appendFormatted(new Object[]{pairs.getThird(), pairs2.getThird()}, 2, us, "mod 3 clash same site  %5d  %5d", sb);
        sb.append("\n\n");
        IntRange i3 = RangesKt.until(0, size);
        // Collects the indices whose final PCI differs from the original. A sector changed and
        // later changed back does not count.
        ArrayList destination2 = new ArrayList<>();
        IntIterator iterator2 = i3.iterator();
        while (iterator2.hasNext()) {
            Integer element2 = iterator2.next();
            int index = element2.intValue();
            if (value[index] != original[index]) {
                destination2.add(element2);
            }
        }
        if (destination2.isEmpty()) {
            return ViewUtilsKt.buildChecked(sb, "Nothing to change: the plan has no collisions and no clear mod 3 clashes.\n", "toString(...)");
        }
        sb.append(ViewUtilsKt.concatMixedFive("CHANGES (", destination2.size(), " of ", destination.size(), " sectors)"));
        sb.append("\n");
        // Changed sectors are ordered by CellRankComparator, which reads both plans and the graph,
        // and only the first 30 are printed.
        for (Number number : (List<Number>) CollectionsKt.take(CollectionsKt.sortedWith(destination2, new CellRankComparator(original, value, array)), 30)) {
            int intValue2 = number.intValue();
            Site obj = (Site) destination.get(intValue2);
            String name = obj.name;
            double azimuth = obj.azimuth;
            String earfcnSuffix = "";
            // The azimuth suffix is left out when the azimuth is NaN; otherwise it is truncated to
            // whole degrees.
            String headingTextSuffix = Double.isNaN(azimuth) ? "" : ViewUtilsKt.concatStringInt(" az ", (int) azimuth);
            Integer earfcn = obj.earfcn;
            if (earfcn != null) {
                earfcnSuffix = " (" + earfcn + ")";
            }
            String joinThree = ViewUtilsKt.joinThree(name, headingTextSuffix, earfcnSuffix);
            int n9 = 0;
            int n10 = 0;
            int n11 = 0;
            int n12 = 0;
            // Recounts this sector's edges. Collisions compare its own old and new PCI with each
            // neighbour's final PCI. Mod 3 clashes look only at flagged edges within 1200 m and
            // exclude exact PCI matches.
            for (Iterator iterator4 = array[intValue2].iterator(); iterator4.hasNext();) {
                Triple triple4 = (Triple) iterator4.next();
                int intValue3 = ((Number) triple4.getFirst()).intValue();
                double doubleValue = ((Number) triple4.getSecond()).doubleValue();
                boolean booleanValue = (Boolean) triple4.getThird();
                // Both the before and after columns use the neighbour's final PCI from value, not
                // its original one, so the before figure reflects this sector's change alone.
                int before = original[intValue2];
                int neighbour = value[intValue3];
                if (before == neighbour || value[intValue2] == neighbour) {
                    if (before == neighbour) {
                        ++n9;
                    }
                    if (value[intValue2] == neighbour) {
                        ++n10;
                    }
                }
                // Example: own PCI 287 and neighbour 290 on a flagged edge 800 m long both leave
                // remainder 2, so this is a mod 3 clash. A neighbour also on 287 counts as a
                // collision instead.
                if (doubleValue <= 1200.0 && booleanValue) {
                    if (before % 3 == neighbour % 3 && before != neighbour) {
                        ++n11;
                    }
                    if (value[intValue2] % 3 == neighbour % 3 && value[intValue2] != neighbour) {
                        ++n12;
                    }
                }
            }
            sb.append("  " + joinThree + ": PCI " + original[intValue2] + " -> " + value[intValue2] + "   (collisions " + n9 + " -> " + n10
                    + ", mod 3 clashes " + n11 + " -> " + n12 + ")");
            sb.append("\n");
        }
        if (destination2.size() > 30) {
            ViewUtilsKt.appendGroupAndTail("  ... and ", destination2.size() - 30, " more", sb, "\n");
        }
        sb.append("\nNotes:\n");
        // The dense-layout note is shown only when facing mod 3 clashes existed at the start and
        // did not fall after the passes.
        int after = ((Number) facingAfter).intValue();
        Number before = (Number) facingBefore;
        if (after >= before.intValue() && before.intValue() > 0) {
            sb.append("- The layout is dense: with only three mod 3 values, facing neighbours cannot all be separated, so only the collisions were fixed and mod 3 clashes did not fall. Fixing them needs fewer facing neighbours (azimuth / tilt changes) rather than new PCIs.\n");
        }
        return ViewUtilsKt.buildChecked(sb, "- Changing a PCI changes the neighbour lists of every cell around it; do it as a planned operation, worst clashes first.\n- Sectors of one site on different carriers usually share a PCI by operator rule; apply a change to all carriers of that sector together.\n- Only the file is analysed: PCIs already used outside the area, and mod 6 / mod 30 rules, are not checked.\n", "toString(...)");
    }

    /**
     * Keeps sectors with an azimuth and runs three checks. The first finds sectors at the same
     * CellAnalysis2.toPoint key pointing less than 30 degrees apart. The second finds site pairs
     * where each site has a sector that CellAnalysis2.isAngleInSector says faces the other. The
     * third finds cases where only one side faces and the distance exceeds that site's
     * representative radius. Each list is sorted and capped in the text.
     */
    private final Object azimuthOverlapAudit() {
        String sb;
        Iterable towers = this.sites;
        Intrinsics.checkNotNullParameter(towers, "sites");
        ArrayList iterable = new ArrayList<>();
        for (Object next : towers) {
            if (!Double.isNaN(((Site) next).azimuth)) {
                iterable.add(next);
            }
        }
        // Fewer than two sectors with an azimuth ends with the hint text.
        if (iterable.size() < 2) {
            sb = "The tower file needs an azimuth on at least two sectors. Import towers with an azimuth column, or split each tower into its az 0/120/240 sectors.\n";
        } else {
            ArrayList sameSite = new ArrayList<>();
            // Sectors are grouped by CellAnalysis2.toPoint. LinkedHashMap keeps first-seen
            // order, so the pair order is stable between runs.
            LinkedHashMap value = new LinkedHashMap<>();
            for (Object next2 : iterable) {
                LocationKey key = CellAnalysis2.toPoint((Site) next2);
                Object group = value.get(key);
                if (group == null) {
                    group = new ArrayList<>();
                    value.put(key, group);
                }
                ((List) group).add(next2);
            }
            // A group with a single sector has no pair and is skipped.
            for (Map.Entry entry : (Set<Map.Entry>) value.entrySet()) {
                List list2 = (List) entry.getValue();
                if (list2.size() < 2) {
                    continue;
                }
                int size = list2.size();
                for (int i = 0; i < size; i++) {
                    for (int a4 = i + 1; a4 < size; ++a4) {
                        Site single = (Site) list2.get(i);
                        Site single2 = (Site) list2.get(a4);
                        double azimuth1 = single.azimuth;
                        double azimuth2 = single2.azimuth;
                        // Sectors with exactly the same azimuth are not reported here.
                        if (azimuth1 != azimuth2) {
                            // Folds the difference onto 0 to 180 degrees. For example 350 and 10
                            // give 340, folded to 20, which is under 30 and so reported.
                            double apart = Math.abs(azimuth1 - azimuth2) % 360.0;
                            if (apart > 180.0) {
                                apart = 360.0 - apart;
                            }
                            if (apart < 30.0) {
                                sameSite.add(new RangeSpan(single, single2, apart));
                            }
                        }
                    }
                }
            }
            float[] array = new float[2];
            ArrayList mutualOverlap = new ArrayList<>();
            ArrayList overshoot = new ArrayList<>();
            // Second grouping by the same key. Its first-seen key order fixes which site pairs are
            // compared and in what order.
            LinkedHashMap group = new LinkedHashMap<>();
            for (Object next3 : iterable) {
                LocationKey key2 = CellAnalysis2.toPoint((Site) next3);
                Object sectors = group.get(key2);
                if (sectors == null) {
                    sectors = new ArrayList<>();
                    group.put(key2, sectors);
                }
                ((List) sectors).add(next3);
            }
            // Each pair of distinct points is visited once.
            List points = CollectionsKt.toList(group.keySet());
            int n2 = points.size();
            for (int k = 0; k < n2; k++) {
                for (int index = k + 1; index < n2; ++index) {
                    LocationKey locationKey = (LocationKey) points.get(k);
                    LocationKey locationKey2 = (LocationKey) points.get(index);
                    // The representative of a point is the first sector in list order whose
                    // toPoint key matches. Its position and radius stand for the whole site in the
                    // distance tests below.
                    Site single3 = null;
                    for (Site next4 : (ArrayList<Site>) iterable) {
                        if (CellAnalysis2.toPoint(next4).equals(locationKey)) {
                            single3 = next4;
                            break;
                        }
                    }
                    if (single3 == null) {
                        throw new NoSuchElementException("Collection contains no element matching the predicate.");
                    }
                    Site site = null;
                    for (Site next5 : (ArrayList<Site>) iterable) {
                        if (CellAnalysis2.toPoint(next5).equals(locationKey2)) {
                            site = next5;
                            break;
                        }
                    }
                    if (site == null) {
                        throw new NoSuchElementException("Collection contains no element matching the predicate.");
                    }
                    double radius1 = single3.radiusM;
                    double radius2 = site.radiusM;
                    // Reach threshold is 1.5 times the larger representative radius, clamped to
                    // between 400 and 5000 m. Radii 1000 and 2000 give 3000 m, a radius of 200
                    // gives 400 m, and 4000 gives 5000 m.
                    double n = Math.max(400.0, Math.min(5000.0, Math.max(radius1, radius2) * 1.5));
                    Location.distanceBetween(single3.lat, single3.lon, site.lat, site.lon, array);
                    Location location2 = new Location("a");
                    location2.setLatitude(single3.lat);
                    location2.setLongitude(single3.lon);
                    Location location = new Location("b");
                    location.setLatitude(site.lat);
                    location.setLongitude(site.lon);
                    // bearingTo returns -180 to 180 degrees, so negatives are shifted up. For
                    // example -90 becomes 270.
                    double bearing = location2.bearingTo(location);
                    if (bearing < 0.0) {
                        bearing += 360.0;
                    }
                    double a = array[0];
                    // Site pairs farther apart than the threshold, or closer than 1 m, are not
                    // examined further.
                    if (!(a > n) && !(a < 1.0)) {
                        // Reverse bearing seen from the second site. For example 30 becomes 210,
                        // and 270 becomes 90.
                        double n3 = (bearing + 180.0) % 360.0;
                        // Sectors at the first point that isAngleInSector accepts for the bearing
                        // toward the second point. The second point's sectors are tested against
                        // the reverse bearing.
                        ArrayList atFirst = new ArrayList<>();
                        for (Object next6 : iterable) {
                            if (CellAnalysis2.toPoint((Site) next6).equals(locationKey)) {
                                atFirst.add(next6);
                            }
                        }
                        ArrayList list4 = new ArrayList<>();
                        for (Object next7 : atFirst) {
                            if (CellAnalysis2.isAngleInSector((Site) next7, bearing)) {
                                list4.add(next7);
                            }
                        }
                        ArrayList atSecond = new ArrayList<>();
                        for (Object next8 : iterable) {
                            if (CellAnalysis2.toPoint((Site) next8).equals(locationKey2)) {
                                atSecond.add(next8);
                            }
                        }
                        ArrayList list5 = new ArrayList<>();
                        for (Object next9 : atSecond) {
                            if (CellAnalysis2.isAngleInSector((Site) next9, n3)) {
                                list5.add(next9);
                            }
                        }
                        // Only the first facing sector on each side is recorded, so a site with
                        // two sectors facing the other yields one pair.
                        if (!list4.isEmpty() && !list5.isEmpty()) {
                            mutualOverlap.add(new CellPair((Site) list4.get(0), (Site) list5.get(0), a));
                        } else if (!list4.isEmpty() && a > radius1) {
                            overshoot.add(new CellPair2((Site) list4.get(0), site, a));
                        } else if (!list5.isEmpty() && a > radius2) {
                            overshoot.add(new CellPair2((Site) list5.get(0), single3, a));
                        }
                    }
                }
            }
            StringBuilder list2 = new StringBuilder();
            // From here on the three lists become text. Each section prints its full count, a
            // capped sorted list, and an "... and N more" line when the cap is exceeded.
            ViewUtilsKt.appendGroupAndTail("AZIMUTH OVERLAP AUDIT  (", iterable.size(), " sectors with an azimuth, whole tower file)", list2, "\n\n");
            list2.append("Same-site sectors pointed too close together (< 30 deg apart): " + sameSite.size());
            list2.append("\n");
            // Same-site pairs are sorted with KeyComparator(7) and capped at 10. The degree value
            // is truncated to an int for display.
            for (RangeSpan cellPair3Span : (List<RangeSpan>) CollectionsKt.take(CollectionsKt.sortedWith(sameSite, new KeyComparator(7)), 10)) {
                String describeCell2 = CellAnalysis2.describeCell2(cellPair3Span.start);
                String describeCell3 = CellAnalysis2.describeCell2(cellPair3Span.end);
                int degrees = (int) cellPair3Span.weight;
                list2.append(ViewUtilsKt.newBuilderStrings("  ", describeCell2, "  <->  ", describeCell3, "   ").append(degrees).append(" deg apart").toString());
                list2.append("\n");
            }
            if (sameSite.size() > 10) {
                ViewUtilsKt.appendGroupAndTail("  ... and ", sameSite.size() - 10, " more", list2, "\n");
            }
            list2.append("\n");
            list2.append("Mutual overlap (both sectors' beams point at each other - likely pilot-pollution hot spot between them): " + mutualOverlap.size());
            list2.append("\n");
            for (CellPair cellPair : (List<CellPair>) CollectionsKt.take(CollectionsKt.sortedWith(mutualOverlap, new KeyComparator(8)), 10)) {
                String describeCell4 = CellAnalysis2.describeCell2(cellPair.a);
                String describeCell5 = CellAnalysis2.describeCell2(cellPair.b);
                int meters = (int) cellPair.d;
                list2.append(ViewUtilsKt.newBuilderStrings("  ", describeCell4, "  <->  ", describeCell5, "   ").append(meters).append(" m apart").toString());
                list2.append("\n");
            }
            if (mutualOverlap.size() > 10) {
                ViewUtilsKt.appendGroupAndTail("  ... and ", mutualOverlap.size() - 10, " more", list2, "\n");
            }
            list2.append("\n");
            list2.append("One-way overshoot (beam reaches past its own radius towards another site, not aimed back): " + overshoot.size());
            list2.append("\n");
            for (CellPair2 cellPair2 : (List<CellPair2>) CollectionsKt.take(CollectionsKt.sortedWith(overshoot, new KeyComparator(9)), 15)) {
                String describeCell6 = CellAnalysis2.describeCell2(cellPair2.a);
                String name = cellPair2.b.name;
                int meters = (int) cellPair2.distance;
                // The radius printed is the facing sector's own radiusM, which can differ from the
                // representative radius used in the overshoot test.
                int radius = (int) cellPair2.a.radiusM;
                list2.append(ViewUtilsKt.newBuilderStrings("  ", describeCell6, "  ->  ", name, "   ").append(meters).append(" m (its own radius ").append(radius)
                        .append(" m)").toString());
                list2.append("\n");
            }
            if (overshoot.size() > 15) {
                ViewUtilsKt.appendGroupAndTail("  ... and ", overshoot.size() - 15, " more", list2, "\n");
            }
            sb = ViewUtilsKt.buildChecked(list2, "\nA healthy site usually splits sectors evenly (about 120 deg apart for 3 sectors). Mutual overlap and overshoot both raise interference risk; check downtilt/power on the flagged sectors first.\n", "toString(...)");
        }
        return sb;
    }

    /**
     * Dispatches on kind. Case 0 parses recordings, takes the last one after sorting as the
     * newest, and compares it square by square with the pooled earlier recordings. Cases 1 to 3
     * call the helpers above. Any other kind clusters sites within 3 km and grids each cluster for
     * gaps and overlap. Cases 0 and default also replace OverlayData.
     */
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                Iterable pairs = this.sites;
                // Each Pair is handed to CellAnalysis2.parseLog as two strings, and a null result
                // drops that entry.
                ArrayList destination = new ArrayList<>();
                for (Pair next : (Iterable<Pair>) pairs) {
                    DriveTestReport log2 = CellAnalysis2.parseLog((String) next.getFirst(), (String) next.getSecond());
                    if (log2 != null) {
                        destination.add(log2);
                    }
                }
                if (destination.size() < 2) {
                    return "Fewer than two of the files are BrabeVik recordings.";
                }
                // After sorting with RecordComparator(10), the last recording is treated as the
                // newest and all earlier ones as the baseline.
                List t = CollectionsKt.sortedWith(destination, new RecordComparator(10));
                DriveTestReport driveTestReport = (DriveTestReport) CollectionsKt.last(t);
                int baselineCount = t.size() - 1;
                // baselineCount is at least 1 here because two or more recordings passed, and the
                // guard only keeps take from seeing a negative count.
                List value = CollectionsKt.take(t, baselineCount < 0 ? 0 : baselineCount);
                Intrinsics.checkNotNullParameter(driveTestReport, "current");
                StringBuilder sb = new StringBuilder();
                Iterable readings = driveTestReport.readings;
                ArrayList destination3 = new ArrayList<>();
                for (Object next2 : readings) {
                    CellSnapshot2 snapshot = (CellSnapshot2) next2;
                    // A sample needs a position and a valid rsrp value. Fewer than 20 such samples
                    // in either the newest drive or the baseline ends the report.
                    if (snapshot.lat != null && snapshot.lon != null && CellAnalysis2.isValidSignal(snapshot.rsrp)) {
                        destination3.add(next2);
                    }
                }
                if (destination3.size() < 20) {
                    return ViewUtilsKt.concatStringIntString(destination3.size(), "The newest recording has too few located samples (", ").\n");
                }
                // All baseline readings are pooled into one list, so the baseline is judged as a
                // whole and not per recording.
                ArrayList onlyTowers = new ArrayList<>();
                Iterator iterator3 = value.iterator();
                while (iterator3.hasNext()) {
                    CollectionsKt.addAll(onlyTowers, ((DriveTestReport) iterator3.next()).readings);
                }
                ArrayList baselineSamples = new ArrayList<>();
                for (Object next3 : onlyTowers) {
                    CellSnapshot2 snapshot = (CellSnapshot2) next3;
                    if (snapshot.lat != null && snapshot.lon != null && CellAnalysis2.isValidSignal(snapshot.rsrp)) {
                        baselineSamples.add(next3);
                    }
                }
                if (baselineSamples.size() < 20) {
                    return ViewUtilsKt.concatStringIntString(baselineSamples.size(), "The baseline recordings have too few located samples (", ").\n");
                }
                // The mean latitude of the newest drive's located samples gives one cosine. That
                // cosine is used for both grids and for converting keys back, so equal squares
                // from both drives get equal keys.
                ArrayList latitudes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(destination3, 10));
                for (CellSnapshot2 cellSnapshot : (ArrayList<CellSnapshot2>) destination3) {
                    Double lat = cellSnapshot.lat;
                    Intrinsics.checkNotNull(lat);
                    latitudes.add(lat);
                }
                double cos = Math.cos(Math.toRadians(CollectionsKt.averageOfDouble(latitudes)));
                // Baseline grid mapping each CellAnalysis2.gridKey to the rsrp values, and
                // separately the valid sinr values, of the samples in that square.
                HashMap hashMap = new HashMap<>();
                for (CellSnapshot2 cellSnapshot2 : (ArrayList<CellSnapshot2>) baselineSamples) {
                    Double lat = cellSnapshot2.lat;
                    Intrinsics.checkNotNull(lat);
                    double latValue = lat;
                    Double lon = cellSnapshot2.lon;
                    Intrinsics.checkNotNull(lon);
                    Long gridKey = CellAnalysis2.gridKey(cos, latValue, lon);
                    Object agg = hashMap.get(gridKey);
                    if (agg == null) {
                        agg = new SampleLists();
                        hashMap.put(gridKey, agg);
                    }
                    SampleLists key = (SampleLists) agg;
                    key.rows.add(Integer.valueOf(cellSnapshot2.rsrp));
                    // sinr values form a second series, whose difference is reported as the
                    // SINR change. Invalid values are left out of that series only; the rsrp value
                    // is still kept.
                    if (CellAnalysis2.isValidSignal(cellSnapshot2.sinr)) {
                        key.rowsBackup.add(Integer.valueOf(cellSnapshot2.sinr));
                    }
                }
                // Grid for the newest drive, built with the same cosine and key function so its
                // keys line up with the baseline map.
                HashMap hashMap2 = new HashMap<>();
                for (CellSnapshot2 cellSnapshot3 : (ArrayList<CellSnapshot2>) destination3) {
                    Double lat = cellSnapshot3.lat;
                    Intrinsics.checkNotNull(lat);
                    double latValue = lat;
                    Double lon = cellSnapshot3.lon;
                    Intrinsics.checkNotNull(lon);
                    Long gridKey2 = CellAnalysis2.gridKey(cos, latValue, lon);
                    Object agg = hashMap2.get(gridKey2);
                    if (agg == null) {
                        agg = new SampleLists();
                        hashMap2.put(gridKey2, agg);
                    }
                    SampleLists key2 = (SampleLists) agg;
                    key2.rows.add(Integer.valueOf(cellSnapshot3.rsrp));
                    if (CellAnalysis2.isValidSignal(cellSnapshot3.sinr)) {
                        key2.rowsBackup.add(Integer.valueOf(cellSnapshot3.sinr));
                    }
                }
                ArrayList list = new ArrayList<>();
                int same = 0;
                int improved = 0;
                int overlap = 0;
                int degraded = 0;
                int holes = 0;
                // Only squares present in the newest drive are visited. Squares seen only in the
                // baseline are ignored.
                for (Map.Entry entry : (Set<Map.Entry>) hashMap2.entrySet()) {
                    long longValue = ((Number) entry.getKey()).longValue();
                    SampleLists value4 = (SampleLists) entry.getValue();
                    SampleLists extra = (SampleLists) hashMap.get(longValue);
                    // A square is compared only with at least 3 baseline rsrp values and at least
                    // 2 new ones. Sparser squares are not counted anywhere.
                    if (extra != null && (extra.rows.size() >= 3 && value4.rows.size() >= 2)) {
                        double mean = CellAnalysis2.mean(extra.rows);
                        double mean2 = CellAnalysis2.mean(value4.rows);
                        ArrayList rows = extra.rows;
                        int rowCount = rows.size();
                        // overlap counts every compared square. It gates the report below, where
                        // fewer than 5 compared squares ends it early.
                        overlap++;
                        double spread;
                        if (rowCount < 2) {
                            spread = 0.0;
                        } else {
                            // Population standard deviation, dividing by n. For baseline -95, -97
                            // and -99 the mean is -97, the squared deviations sum to 8, and sqrt(8
                            // / 3) is about 1.63.
                            double sum = 0.0;
                            for (Number number : (ArrayList<Number>) rows) {
                                double deviation = number.intValue() - mean;
                                sum = deviation * deviation + sum;
                            }
                            spread = Math.sqrt(sum / rows.size());
                        }
                        // Positive means the newest drive is stronger here, negative means weaker.
                        double n6 = mean2 - mean;
                        double twiceSpread = spread * 2.0;
                        // A change counts only beyond 6 dB or twice the baseline spread, whichever
                        // is larger. A spread of 1.63 gives a 6 dB bar, while a spread of 5 gives
                        // 10 dB.
                        double max = Math.max(6.0, twiceSpread);
                        // The SINR change needs at least 3 valid baseline values and 2 new ones;
                        // otherwise it stays null and no SINR text is added.
                        Double n7 = extra.rowsBackup.size() >= 3 && value4.rowsBackup.size() >= 2
                                ? Double.valueOf(CellAnalysis2.mean(value4.rowsBackup) - CellAnalysis2.mean(extra.rowsBackup)) : null;
                        // A new hole is a baseline mean above -100 with a new mean below -110. For
                        // example -95 falling to -112 is a hole whatever the spread.
                        boolean b = mean > -100.0 && mean2 < -110.0;
                        // Degraded takes priority: a drop of at least the bar, or a new hole.
                        // Otherwise a rise of at least the bar is improved and anything else is
                        // about the same. Example: baseline -97 with spread 1.63 and now -104
                        // gives -7, which is at or below -6, so degraded.
                        if (!(n6 <= -max) && !b) {
                            if (n6 >= Math.max(6.0, twiceSpread)) {
                                ++improved;
                            } else {
                                ++same;
                            }
                        } else {
                            ++degraded;
                            if (b) {
                                ++holes;
                            }
                            // Only degraded squares are kept as ProblemSquare entries. They feed
                            // both the worst-problems text and the map rectangles.
                            list.add(new ProblemSquare(longValue, mean, mean2, spread, n6, n7, b, value4.rows.size()));
                        }
                    }
                }
                String newestName = driveTestReport.sessionId;
                sb.append("ANOMALY vs BASELINE\n");
                sb.append("Newest: " + newestName);
                sb.append("\n");
                // Baseline recordings are named through ReportLambdas.recordingName, and
                // "recordings" is pluralised only above one.
                sb.append("Baseline: " + CollectionsKt.joinToString(value, ", ", "", "", -1, "...", ReportLambdas.recordingName) + "  (" + value.size()
                        + " recording" + ((value.size() > 1) ? "s" : "") + ")");
                sb.append("\n");
                sb.append(overlap + " squares overlap the baseline.");
                sb.append("\n\n");
                // With under 5 compared squares the overlay is cleared and the text so far is
                // returned, so no map layer from an earlier run stays shown.
                if (overlap < 5) {
                    StringBuilder tooFew = sb.append("The newest drive barely overlaps the baseline route, so there is little to compare. Record the same route.\n");
                    OverlayData.clear();
                    return tooFew.toString();
                }
                Locale us = Locale.US;
                ViewUtilsKt.appendFormatted(new Object[]{degraded, holes}, 2, us, "Degraded: %d   (of them, new coverage holes: %d)", sb);
                sb.append("\n");
                sb.append("Improved: " + improved + "    About the same: " + same);
                sb.append("\n\n");
                if (list.isEmpty()) {
                    sb.append("No square is significantly worse than the baseline. The network here looks stable.\n");
                } else {
                    sb.append("WORST NEW PROBLEMS (biggest drop vs the baseline's own normal range)\n");
                    // Problem squares are sorted with KeyComparator(1) and only the first 12 are
                    // printed. The map below still draws all of them.
                    for (ProblemSquare problemSquare2 : (List<ProblemSquare>) CollectionsKt.take(CollectionsKt.sortedWith(list, new KeyComparator(1)), 12)) {
                        Pair gridToLatLon2 = CellAnalysis2.gridToLatLon(cos, problemSquare2.key);
                        double n10 = ((Number) gridToLatLon2.getFirst()).doubleValue();
                        double n11 = ((Number) gridToLatLon2.getSecond()).doubleValue();
                        ViewUtilsKt.appendFormatted(new Object[]{problemSquare2.drop, problemSquare2.baseline, problemSquare2.now, problemSquare2.spread,
                                problemSquare2.newHole ? "  NEW HOLE" : "", n10, n11}, 7, us,
                                "  %+.0f dB  %.0f -> %.0f dBm  (±%.0f normal)%s  @ %.4f,%.4f", sb);
                        // In the text the SINR tag appears only for a drop of 4 dB or more, while
                        // the map popup shows any non-null SINR change.
                        Double sinrDelta2 = problemSquare2.sinrDelta;
                        if (sinrDelta2 != null && sinrDelta2 <= -4.0) {
                            ViewUtilsKt.appendFormatted(new Object[]{problemSquare2.sinrDelta}, 1, us, "  SINR %+.0f", sb);
                        }
                        sb.append("\n");
                    }
                    sb.append("\nEach line: how much weaker the newest drive is here, baseline mean -> now, and the baseline's own spread (±). A drop much larger than that spread means something really changed — a cell down, a new obstruction, or fresh interference (watch the SINR tag).\n");
                }
                // Uses the same metres-to-longitude scaling as the coverage branch's lonMargin,
                // applied to 50 m at the mean latitude.
                double n8 = 50.0 / (cos * 111320.0);
                ArrayList rects = new ArrayList<>();
                for (ProblemSquare problemSquare : (ArrayList<ProblemSquare>) list) {
                    Pair gridToLatLon = CellAnalysis2.gridToLatLon(cos, problemSquare.key);
                    double doubleValue = ((Number) gridToLatLon.getFirst()).doubleValue();
                    double doubleValue2 = ((Number) gridToLatLon.getSecond()).doubleValue();
                    // New holes get the darker, more opaque colour and the label H. Other degraded
                    // squares get the lighter red and "!".
                    int n9 = problemSquare.newHole ? Color.argb(190, 150, 20, 40) : Color.argb(170, 230, 60, 70);
                    String s = problemSquare.newHole ? "H" : "!";
                    String extra = String.format(us, "50 m square, %d samples now\nbaseline %.0f dBm (±%.0f), now %.0f dBm\ndrop %+.0f dB%s",
                            Arrays.copyOf(new Object[]{Integer.valueOf(problemSquare.samples), Double.valueOf(problemSquare.baseline),
                            Double.valueOf(problemSquare.spread), Double.valueOf(problemSquare.now), Double.valueOf(problemSquare.drop),
                            problemSquare.newHole ? "\nNEW COVERAGE HOLE: had service in the baseline, poor now." : ""}, 6));
                    Double sinrDelta = problemSquare.sinrDelta;
                    String s2 = extra.concat(sinrDelta != null
                            ? String.format(us, "\nSINR change %+.0f dB", Arrays.copyOf(new Object[]{sinrDelta}, 1)) : "");
                    // One Metric2 per problem square: square position, two size values, colour,
                    // short label and popup text.
                    rects.add(new Metric2(doubleValue, doubleValue2, 0.0004491555874955084, n8, n9, s, s2));
                }
                // Rectangles are replaced, and sites and legend are first set to the empty list
                // before the legend gets its two entries.
                OverlayData.rects = rects;
                OverlayData.legend = OverlayData.sites = EmptyList.INSTANCE;
                Pair[] legend = new Pair[2];
                legend[0] = new Pair(Integer.valueOf(Color.argb(255, 230, 60, 70)), "!  significantly worse than baseline");
                legend[1] = new Pair(Integer.valueOf(Color.argb(255, 150, 20, 40)), "H  new coverage hole");
                OverlayData.legend = CollectionsKt.listOf(legend);
                // The layer is marked loaded only when at least one problem square exists.
                OverlayData.loaded = !rects.isEmpty();
                OverlayData.summary = "Anomaly vs baseline";
                if (!rects.isEmpty()) {
                    sb.append("\nMap: red = a square clearly weaker than its baseline; dark red (H) = a square that had service before and is poor now.\n");
                }
                return sb.toString();
            }
            case 1: {
                return this.pciAudit();
            }
            case 2: {
                return this.pciReplan();
            }
            case 3: {
                return this.azimuthOverlapAudit();
            }
            default: {
                // Removes duplicate sectors first. Entries with the same name, exact position and
                // azimuth rounded to whole degrees (NaN becomes -1) collapse to the first one. For
                // example azimuths 119.6 and 120.4 both round to 120, so one of the two entries is
                // dropped.
                Iterable towers = this.sites;
                Intrinsics.checkNotNullParameter(towers, "allSites");
                LinkedHashMap group = new LinkedHashMap<>();
                for (Object next : towers) {
                    Site site = (Site) next;
                    String name = site.name;
                    double azimuth = site.azimuth;
                    int roundedAzimuth = Double.isNaN(azimuth) ? -1 : MathKt.roundToInt(azimuth);
                    SectorKey key3 = new SectorKey(name, site.lat, site.lon, roundedAzimuth);
                    Object sectors = group.get(key3);
                    if (sectors == null) {
                        sectors = new ArrayList<>();
                        group.put(key3, sectors);
                    }
                    ((List) sectors).add(next);
                }
                Iterable iterable4 = group.values();
                ArrayList destination4 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable4, 10));
                for (List sectors : (Iterable<List>) iterable4) {
                    destination4.add((Site) CollectionsKt.first(sectors));
                }
                // The remaining sectors are grouped into sites by name and exact position. Each
                // group list is non-empty because it is created only when a sector is added.
                LinkedHashMap geo = new LinkedHashMap<>();
                for (Object next2 : destination4) {
                    Site site = (Site) next2;
                    GeoKey geoKey = new GeoKey(site.name, site.lat, site.lon);
                    Object sectors = geo.get(geoKey);
                    if (sectors == null) {
                        sectors = new ArrayList<>();
                        geo.put(geoKey, sectors);
                    }
                    ((List) sectors).add(next2);
                }
                List keys = CollectionsKt.toList(geo.keySet());
                // Clustering needs at least two distinct sites.
                if (keys.size() < 2) {
                    return "The tower file needs at least two distinct sites.\n";
                }
                // Sizes the map for the key count, with a floor of 16.
                int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(keys, 10));
                LinkedHashMap linkedHashMap = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
                Iterator keyIterator = keys.iterator();
                while (keyIterator.hasNext()) {
                    Object obj = keyIterator.next();
                    Object sectors = geo.get((GeoKey) obj);
                    Intrinsics.checkNotNull(sectors);
                    linkedHashMap.put(obj, (Site) CollectionsKt.first((List) sectors));
                }
                float[] array = new float[2];
                // Breadth-first clustering over sites, using each site's first sector as its
                // position. Links under 3000 m are followed transitively, so A–B at 2.5 km and B–C
                // at 2.5 km join A, B and C even though A–C is 5 km. Every dequeued site scans all
                // keys, so the cost grows with the square of the site count.
                HashSet set = new HashSet<>();
                ArrayList list2 = new ArrayList<>();
                for (GeoKey next3 : (List<GeoKey>) keys) {
                    if (set.contains(next3)) {
                        continue;
                    }
                    ArrayDeque arrayDeque = new ArrayDeque();
                    arrayDeque.addLast(next3);
                    // Sites are marked visited when queued, which puts each site in exactly one
                    // cluster and stops repeated enqueueing.
                    set.add(next3);
                    ArrayList list3 = new ArrayList<>();
                    while (!arrayDeque.isEmpty()) {
                        GeoKey geoKey2 = (GeoKey) arrayDeque.removeFirst();
                        list3.add(geoKey2);
                        Object o3 = linkedHashMap.get(geoKey2);
                        Intrinsics.checkNotNull(o3);
                        Site site = (Site) o3;
                        for (GeoKey next4 : (List<GeoKey>) keys) {
                            if (!set.contains(next4)) {
                                Object o4 = linkedHashMap.get(next4);
                                Intrinsics.checkNotNull(o4);
                                Site site2 = (Site) o4;
                                Location.distanceBetween(site.lat, site.lon, site2.lat, site2.lon, array);
                                // The 3000 m limit is inclusive.
                                if (array[0] <= 3000.0) {
                                    set.add(next4);
                                    arrayDeque.addLast(next4);
                                }
                            }
                        }
                    }
                    list2.add(list3);
                }
                ArrayList list4 = new ArrayList<>();
                // Clusters of one or two sites are dropped, and an empty result returns the advice
                // text.
                for (Object next5 : list2) {
                    if (((List) next5).size() >= 3) {
                        list4.add(next5);
                    }
                }
                // Clusters are ordered with KeyComparator(10) before the per-cluster caps apply.
                List t2 = CollectionsKt.sortedWith(list4, new KeyComparator(10));
                if (t2.isEmpty()) {
                    return "No cluster of 3 or more nearby towers found (grouped within 3 km). A single tower or a pair is already covered by the azimuth-overlap audit; add more towers to a cluster to check gaps/overlap here.\n";
                }
                ArrayList destination5 = new ArrayList<>();
                ArrayList destination6 = new ArrayList<>();
                // Counters: n12 clusters gridded, n13 clusters not drawn, n14 gap cells, n16
                // two-sector cells, n15 cells with three or more sectors.
                int n12 = 0;
                int n13 = 0;
                int n14 = 0;
                int n16 = 0;
                int n15 = 0;
                for (List list5 : (List<List>) t2) {
                    // At most 15 clusters are gridded. The 20000-rectangle limit is checked before
                    // each cluster, so the last one drawn can push the total past 20000 by up to
                    // its own rectangle count. Clusters past either limit go to n13.
                    if (n12 < 15 && destination5.size() < 20000) {
                        // All deduplicated sectors of every site in the cluster. It is non-empty
                        // because the cluster has at least three sites, each with at least one
                        // sector.
                        ArrayList list6 = new ArrayList<>();
                        Iterator iterator15 = list5.iterator();
                        while (iterator15.hasNext()) {
                            Object o5 = geo.get((GeoKey) iterator15.next());
                            Intrinsics.checkNotNull(o5);
                            CollectionsKt.addAll(list6, (List) o5);
                        }
                        Iterator iterator16 = list6.iterator();
                        if (!iterator16.hasNext()) {
                            throw new NoSuchElementException();
                        }
                        // The four scans find the cluster's latitude and longitude extremes. The
                        // fifth finds the largest radius, which later widens the box on every
                        // side.
                        double lat = ((Site) iterator16.next()).lat;
                        while (iterator16.hasNext()) {
                            lat = Math.min(lat, ((Site) iterator16.next()).lat);
                        }
                        Iterator iterator17 = list6.iterator();
                        if (!iterator17.hasNext()) {
                            throw new NoSuchElementException();
                        }
                        double n17 = ((Site) iterator17.next()).lat;
                        while (iterator17.hasNext()) {
                            n17 = Math.max(n17, ((Site) iterator17.next()).lat);
                        }
                        Iterator iterator18 = list6.iterator();
                        if (!iterator18.hasNext()) {
                            throw new NoSuchElementException();
                        }
                        double n18 = ((Site) iterator18.next()).lon;
                        while (iterator18.hasNext()) {
                            n18 = Math.min(n18, ((Site) iterator18.next()).lon);
                        }
                        Iterator iterator19 = list6.iterator();
                        if (!iterator19.hasNext()) {
                            throw new NoSuchElementException();
                        }
                        double n19 = ((Site) iterator19.next()).lon;
                        while (iterator19.hasNext()) {
                            n19 = Math.max(n19, ((Site) iterator19.next()).lon);
                        }
                        Iterator iterator20 = list6.iterator();
                        if (!iterator20.hasNext()) {
                            throw new NoSuchElementException();
                        }
                        double n20 = ((Site) iterator20.next()).radiusM;
                        while (iterator20.hasNext()) {
                            n20 = Math.max(n20, ((Site) iterator20.next()).radiusM);
                        }
                        // Cosine of the box's middle latitude scales longitude degrees to metres.
                        // It is floored at 0.01 so the longitude margin and width stay finite near
                        // the poles.
                        double n23 = Math.cos(Math.toRadians((lat + n17) / 2.0));
                        if (n23 < 0.01) {
                            n23 = 0.01;
                        }
                        // Bounding box of the cluster, widened by the largest sector radius
                        double latMargin = n20 / 111320.0;
                        double south = lat - latMargin;
                        double lonMargin = n20 / (n23 * 111320.0);
                        double west = n18 - lonMargin;
                        // n24 and n26 are the widened box height and width in degrees. n25 and n27
                        // are the same in metres.
                        double n24 = n17 + latMargin - south;
                        double n25 = n24 * 111320.0;
                        double n26 = n19 + lonMargin - west;
                        double n27 = n26 * 111320.0 * n23;
                        // A box with no height or width in metres is not gridded and falls through
                        // to the not-shown count.
                        if (!(n25 <= 0.0) && !(n27 <= 0.0)) {
                            // Starting cell side is chosen so the box holds about 2500 square
                            // cells, with a 30 m minimum. A 6000 by 4000 m box gives sqrt(9600),
                            // about 98 m, making 61 by 40 = 2440 cells.
                            double n29 = Math.sqrt(n25 * n27 / 2500);
                            if (n29 < 30.0) {
                                n29 = 30.0;
                            }
                            int max = (int) (n27 / n29);
                            if (max < 1) {
                                max = 1;
                            }
                            int max2 = (int) (n25 / n29);
                            if (max2 < 1) {
                                max2 = 1;
                            }
                            int n30;
                            // Grow the cell size until the grid has at most 2500 cells
                            while (true) {
                                // The floor of 1 on each axis can push the count above 2500 for a
                                // thin box. For 10 by 100000 m the side is 30 m and the count is 1
                                // by 3333, so it grows to 36 m (2777 cells) and then 43.2 m (2314
                                // cells).
                                n30 = max * max2;
                                if (n30 <= 2500) {
                                    break;
                                }
                                n29 *= 1.2;
                                max = (int) (n27 / n29);
                                if (max < 1) {
                                    max = 1;
                                }
                                max2 = (int) (n25 / n29);
                                if (max2 < 1) {
                                    max2 = 1;
                                }
                            }
                            // Row and column steps in degrees divide the box evenly, so the real
                            // cells can be slightly larger than n29, which the summary prints only
                            // as an approximation.
                            double n31 = n24 / max2;
                            double n32 = n26 / max;
                            ArrayList collection = new ArrayList<>();
                            int n33 = 0;
                            int n34 = 0;
                            int n35 = 0;
                            for (int k = 0; k < max2; ++k) {
                                for (int l = 0; l < max; ++l) {
                                    // Each grid cell is judged only at its centre point.
                                    double n36 = (k + 0.5) * n31 + south;
                                    double n37 = (l + 0.5) * n32 + west;
                                    int n38 = 0;
                                    // A sector covers the centre when the distance is within its
                                    // radius, inclusive. If it has an azimuth, the bearing to the
                                    // centre must also lie within half its beamwidth. Sectors
                                    // without an azimuth count as full circles.
                                    for (Site site3 : (ArrayList<Site>) list6) {
                                        Location.distanceBetween(site3.lat, site3.lon, n36, n37, array);
                                        if (!(array[0] > site3.radiusM)) {
                                            if (!Double.isNaN(site3.azimuth)) {
                                                Location.distanceBetween(site3.lat, site3.lon, n36, n37, array);
                                                double bearing = array[1];
                                                if (bearing < 0.0) {
                                                    bearing += 360.0;
                                                }
                                                // Bearing difference folded onto 0 to 180 degrees.
                                                // With azimuth 120 and beamwidth 65, a bearing of
                                                // 150 differs by 30, within 32.5, and is counted. A
                                                // bearing of 160 differs by 40 and is not.
                                                double n39 = Math.abs(bearing - site3.azimuth) % 360.0;
                                                if (n39 > 180.0) {
                                                    n39 = 360.0 - n39;
                                                }
                                                if (!(n39 <= site3.beamwidth / 2.0)) {
                                                    continue;
                                                }
                                            }
                                            ++n38;
                                        }
                                    }
                                    // Cells reached by exactly one sector are not counted and not
                                    // drawn.
                                    if (n38 == 0) {
                                        ++n33;
                                    } else if (n38 == 2) {
                                        ++n34;
                                    } else if (n38 >= 3) {
                                        ++n35;
                                    }
                                    // Only gap cells and cells reached by two or more sectors
                                    // become rectangles, in grey, yellow or red respectively.
                                    if (n38 == 0 || n38 >= 2) {
                                        int n40;
                                        if (n38 == 0) {
                                            n40 = Color.argb(90, 150, 150, 150);
                                        } else if (n38 != 2) {
                                            n40 = Color.argb(170, 230, 60, 70);
                                        } else {
                                            n40 = Color.argb(140, 255, 210, 0);
                                        }
                                        String s3;
                                        if (n38 == 0) {
                                            s3 = "";
                                        } else {
                                            s3 = String.valueOf(n38);
                                        }
                                        String s4;
                                        if (n38 == 0) {
                                            s4 = "No sector reaches here, within this cluster's declared radius.";
                                        } else {
                                            s4 = ViewUtilsKt.concatIntAndString(n38, " sectors overlap here - possible pilot pollution / interference.");
                                        }
                                        // Each rectangle carries the cell centre, the row and
                                        // column steps in degrees, the colour, a count label
                                        // (empty for gaps) and popup text.
                                        collection.add(new Metric2(n36, n37, n31, n32, n40, s3, s4));
                                    }
                                }
                            }
                            // The cluster's rectangles and counts are added to the running totals
                            // only once its whole grid is done.
                            destination5.addAll(collection);
                            n16 += n34;
                            ++n12;
                            Object o6 = geo.get(CollectionsKt.first(list5));
                            Intrinsics.checkNotNull(o6);
                            // Gap area in the summary uses n29 squared. For example 40 gap cells
                            // at 100 m give 40 × 10000 / 1e6 = 0.4 km².
                            destination6.add(((Site) CollectionsKt.first((List) o6)).name + " area (" + list5.size() + " towers, " + n30 + " cells of ~"
                                    + (int) n29 + " m): gap " + n33 + " (~" + CellAnalysis2.formatOneDecimal(n33 * (n29 * n29 / 1E06))
                                    + " km2), overlap " + n34 + ", hot zone " + n35);
                            n14 += n33;
                            n15 += n35;
                            continue;
                        }
                    }
                    // Reached both for clusters past the limits and for clusters whose box had no
                    // size.
                    ++n13;
                }
                // Overlay fields are replaced with this run's rectangles and a three-entry legend,
                // and loaded is set to true even when no rectangle was produced.
                OverlayData.rects = destination5;
                OverlayData.legend = OverlayData.sites = EmptyList.INSTANCE;
                Pair[] legend = new Pair[3];
                legend[0] = new Pair(Integer.valueOf(Color.argb(90, 150, 150, 150)), "no coverage (gap)");
                legend[1] = new Pair(Integer.valueOf(Color.argb(140, 255, 210, 0)), "2 sectors overlap");
                legend[2] = new Pair(Integer.valueOf(Color.argb(170, 230, 60, 70)), "3+ sectors overlap (hot zone)");
                OverlayData.legend = CollectionsKt.listOf(legend);
                OverlayData.loaded = true;
                OverlayData.summary = "Coverage gap / overlap prediction";
                StringBuilder sb3 = new StringBuilder();
                ViewUtilsKt.appendGroupAndTail("COVERAGE GAP / OVERLAP PREDICTION  (", n12, " tower cluster(s) of 3+, grouped within 3 km)", sb3, "\n\n");
                Iterator lines = destination6.iterator();
                while (lines.hasNext()) {
                    sb3.append("  " + (String) lines.next());
                    sb3.append("\n");
                }
                // The not-shown note covers clusters past the caps and clusters with a zero-size
                // box.
                if (n13 > 0) {
                    sb3.append("\n");
                    sb3.append(n13 + " more cluster(s) not shown this time (map would get too crowded) - run again after reviewing these.");
                    sb3.append("\n");
                }
                String s5 = sb3.append("\n")
                        .append("Totals: ~" + n14 + " gap cells, " + n16 + " double-overlap cells, " + n15 + " hot-zone (3+) cells.")
                        .append("\n\nMap: turned on now (Map layers > Analysis layer). Gray = gap (raise power/uptilt or add a site here). Yellow = 2-way overlap. Red = hot zone, 3 or more sectors reach the same spot (downtilt/power-reduce the weaker ones, matches the azimuth-overlap audit's mutual-overlap pairs).\n\nCaution: each sector's coverage is a simple circle wedge from its declared radius/azimuth/beamwidth, not a real RF propagation model (no terrain, buildings, or antenna gain) - a first-pass planning indicator, not a final simulation. Gray near the edge of a cluster is often just outside every sector's declared radius, not necessarily a real hole.\n")
                        .toString();
                return s5;
            }
        }
    }
}
