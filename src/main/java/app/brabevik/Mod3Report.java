package app.brabevik;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kotlin.collections.CollectionsKt;
import kotlin.Pair;
import kotlin.text.StringsKt;

/**
 * Builds the mod-3 interference and A3 handover report for one drive test, then publishes its
 * notes to the shared OverlayData map overlay.
 */
public abstract class Mod3Report {

    public static final int[] colors = {
            Color.rgb(200, 30, 150), Color.rgb(230, 60, 70), Color.rgb(255, 150, 0),
            Color.rgb(230, 200, 0), Color.rgb(150, 70, 200), Color.rgb(0, 150, 190),
            Color.rgb(120, 20, 20)
    };

    public static ReportResult buildReport(DriveTestReport d) {
        List<TimedNote> marks = new ArrayList<>();
        StringBuilder txt = new StringBuilder();
        txt.append("MOD 3 + A3 MAP  ").append(d.sessionId).append("\n\n");

        List<CoChannelSample> all = CellAnalysis2.toCellSamples(d.readings);
        Iterable<CoChannelSample> kept = CellAnalysis2.selectBestCells(all, 100000);
        List<CoChannelSample> rows = new ArrayList<>();
        for (CoChannelSample r : kept) {
            // A sample whose latitude and longitude are both 0 counts as having no position and is
            // dropped; otherwise all such samples would pile into one grid square.
            if (r.valid && (r.lat != 0 || r.lon != 0)) {
                rows.add(r);
            }
        }

        CoChannelSample first = (CoChannelSample) CollectionsKt.firstOrNull(rows);
        // When first is null the reference latitude falls back to 0, which makes the longitude
        // step equal to the latitude step.
        double refLat = first != null ? first.lat : 0;
        // 30 m grid: degrees of latitude, and degrees of longitude at the reference latitude
        double cellLat = 30 / 111320.0;
        // At 60° latitude cos is 0.5, so the step is 30 / 55660 ≈ 0.000539°, twice the latitude
        // step of about 0.000269°.
        double cellLon = 30 / (111320.0 * Math.cos(Math.toRadians(refLat)));
        Map<String, ProbeState> cells = new HashMap<>();
        for (CoChannelSample r : rows) {
            // One bucket per grid square and ordered PCI pair. Floor keeps small negative
            // coordinates out of bucket 0; for example, -0.5 steps floors to -1.
            String key = ((long) Math.floor(r.lat / cellLat)) + ":" + ((long) Math.floor(r.lon / cellLon)) + ":" + r.pciA + ":" + r.pciB;
            ProbeState c = cells.get(key);
            if (c == null) {
                c = new ProbeState();
                c.state = 0;
                c.owner = r;
                c.lat = r.lat;
                c.lon = r.lon;
                // 99 means no SINR has been seen yet. The report prints "-" while the value is
                // still 99.
                c.retries = 99;
                cells.put(key, c);
            }
            // state counts the samples in the bucket. The owner and the position follow the
            // strongest sample, and retries keeps the lowest SINR.
            c.state++;
            if (r.level > c.owner.level) {
                c.owner = r;
                c.lat = r.lat;
                c.lon = r.lon;
            }
            // Integer.MAX_VALUE marks a missing SINR, so it never lowers the worst value.
            if (r.sinr != Integer.MAX_VALUE && r.sinr < c.retries) {
                c.retries = r.sinr;
            }
        }
        Collection<ProbeState> found = cells.values();
        RecordComparator order = new RecordComparator(11);
        List<ProbeState> shown = CollectionsKt.take(CollectionsKt.sortedWith(found, new ChainedComparator(5, order)), 120);
        for (ProbeState c : shown) {
            CoChannelSample r = c.owner;
            String sinr = c.retries == 99 ? "-" : (c.retries + " dB");
            // The title puts the smaller PCI first, so A/B and B/A buckets group under one title
            // in the worst-pairs list.
            marks.add(new TimedNote(c.lat, c.lon, 0, 0, "Mod 3: PCI " + Math.min(r.pciA, r.pciB) + " vs " + Math.max(r.pciA, r.pciB) + " (f " + r.earfcn + ")",
                    "Serving PCI " + r.pciA + " and PCI " + r.pciB + " are both = " + (r.pciB % 3) + " (mod 3) on EARFCN " + r.earfcn + ". The interferer was " + (r.level >= 0 ? "+" : "") + r.level + " dB against the serving cell, worst SINR " + sinr + ", " + c.state + " samples here. Fix: give one of the two cells a PCI with a different value mod 3."));
        }

        Pair items = CellAnalysis2.analyzeHandovers(d);
        List<BandInfo> trs = (List<BandInfo>) items.getFirst();
        String liveSummary = (String) items.getSecond();
        int late = 0;
        int withMod3 = 0;
        for (BandInfo t : trs) {
            // The position is passed into the note, so a change lacking lat or lon is skipped and
            // never counted.
            if (t.technology.lat == null || t.technology.lon == null) {
                continue;
            }
            CellChange c = t.technology;
            // A change counts as a mod-3 pair only when t.flag is false.
            boolean mod3 = !t.flag && c.fromPci % 3 == c.toPci % 3;
            String payments = t.number != null ? ("target " + (t.number >= 0 ? "+" : "") + t.number + " dB over the old cell at the change") : null;
            if (payments == null) {
                payments = "level difference unknown";
            }
            String detail = payments.toString();
            String model = "PCI " + c.fromPci + "/" + c.fromEarfcn + " -> " + c.toPci + "/" + c.toEarfcn;
            String file = mod3 ? " Both PCIs are " + (c.fromPci % 3) + " (mod 3): the two cells collide on the same subcarriers, which hurts the measurement that triggers this handover." : "";
            String ip;
            int kind;
            // The first index match decides the kind. A change that matches none is kept as
            // kind 5 only if it is a mod-3 pair; otherwise it is dropped.
            if (t.index == 1) {
                kind = 1;
                // The score is rounded with no decimals and a fixed locale; for example, 2.6
                // prints as "3".
                ip = "Try A3 offset -1 dB or time-to-trigger 320 -> 160 ms (late by " + String.format(Locale.US, "%.0f", new Object[]{t.value}) + " s).";
            } else if (t.isTooEarly()) {
                kind = 2;
                ip = "Try hysteresis +1 dB or time-to-trigger 320 -> 480 ms.";
            } else if (t.index == 4) {
                kind = 3;
                ip = "Try hysteresis +1 dB or time-to-trigger 320 -> 480 ms.";
            } else if (t.index == 3) {
                kind = 4;
                String payload = t.text != null ? t.text : "unknown";
                ip = "A stronger cell existed afterwards: " + payload + ". Check the neighbour relation or an A3 offset toward it.";
            } else if (mod3) {
                kind = 5;
                ip = "Handover was fine, but the pair is a mod-3 match: consider a PCI change.";
            } else {
                continue;
            }
            // Kind 5 counts only toward withMod3. Kinds 1–4 all count as late, and also toward
            // withMod3 when the pair is mod 3.
            if (kind == 5) {
                withMod3++;
            } else {
                late++;
                if (mod3) {
                    withMod3++;
                }
            }
            String notes = "";
            if (t.flag) {
                double distance = 0;
                if (t.number != null) {
                    distance = t.number;
                }
                // A null number leaves distance at 0, so an enabled change with an unknown level
                // difference also gets this note.
                if (distance < 1 && !t.isTooEarly()) {
                    notes = " Inter-frequency move with no level advantage: probably driven by priorities / A5, not A3.";
                }
            }
            long when = c.timeMs;
            String lab = (kind == 5 ? "Mod 3 handover" : "A3 " + t.getBandName()) + ": " + model;
            String body = detail + ". " + ip + file + notes;
            marks.add(new TimedNote(c.lat, c.lon, kind, when, lab, body));
        }

        // rows.size() counts every kept sample, not only those in the buckets listed.
        txt.append("Mod-3 collisions: ").append(shown.size()).append(" places (").append(rows.size()).append(" samples where a same-carrier cell with equal PCI mod 3 was within 6 dB of the serving cell).").append("\n");
        if (liveSummary != null) {
            txt.append("A3: " + liveSummary).append("\n");
        } else {
            // These counts cover every change in trs, including the ones skipped for missing
            // levels, so they need not add up to late.
            int lateCount = 0;
            for (BandInfo t : trs) {
                if (t.index == 1) {
                    lateCount++;
                }
            }
            int earlyCount = 0;
            for (BandInfo t : trs) {
                if (t.isTooEarly()) {
                    earlyCount++;
                }
            }
            int pingPongCount = 0;
            for (BandInfo t : trs) {
                if (t.index == 4) {
                    pingPongCount++;
                }
            }
            int wrongCellCount = 0;
            for (BandInfo t : trs) {
                if (t.index == 3) {
                    wrongCellCount++;
                }
            }
            txt.append("A3 problems: " + late + " of " + trs.size() + " cell changes (late " + lateCount + ", too early " + earlyCount + ", ping-pong " + pingPongCount + ", wrong cell " + wrongCellCount + "); " + withMod3 + " handovers between two cells with equal PCI mod 3.").append("\n");
        }

        txt.append("\nMap letters:\n");
        // Only the first six letters are listed; the seventh entry never appears in this legend.
        for (int i = 0; i < 6; i++) {
            txt.append("  " + letters[i] + "  " + descriptions[i]).append("\n");
        }
        txt.append("Tap a letter on the map for the details.\n");
        List<TimedNote> list = new ArrayList<>();
        for (Object aux : marks) {
            // Only notes with count 0 go into the mod-3 grouping; the rest form the handover
            // grouping below.
            if (((TimedNote) aux).count == 0) {
                list.add((TimedNote) aux);
            }
        }
        // Groups the notes by title, keeping groups in first-seen order.
        Map<String, List<TimedNote>> byLabel = new LinkedHashMap<>();
        for (Object aux : list) {
            TimedNote source = (TimedNote) aux;
            String key = source.title;
            List<TimedNote> group = byLabel.get(key);
            if (group == null) {
                group = new ArrayList<>();
                byLabel.put(key, group);
            }
            group.add(source);
        }
        List<Map.Entry<String, List<TimedNote>>> confused = CollectionsKt.take(CollectionsKt.sortedWith(byLabel.entrySet(), new RecordComparator(12)), 8);
        if (!confused.isEmpty()) {
            txt.append("\nWORST MOD-3 PAIRS\n");
            for (Map.Entry<String, List<TimedNote>> entry : confused) {
                txt.append("  " + ((String) entry.getKey()) + " : " + entry.getValue().size() + " places").append("\n");
            }
        }
        List<TimedNote> list2 = new ArrayList<>();
        for (Object aux : marks) {
            if (((TimedNote) aux).count != 0) {
                list2.add((TimedNote) aux);
            }
        }
        Map<String, List<TimedNote>> byLabel2 = new LinkedHashMap<>();
        for (Object aux : list2) {
            TimedNote source2 = (TimedNote) aux;
            String key2 = source2.title;
            List<TimedNote> group2 = byLabel2.get(key2);
            if (group2 == null) {
                group2 = new ArrayList<>();
                byLabel2.put(key2, group2);
            }
            group2.add(source2);
        }
        List<Map.Entry<String, List<TimedNote>>> linked = CollectionsKt.take(CollectionsKt.sortedWith(byLabel2.entrySet(), new RecordComparator(13)), 8);
        if (!linked.isEmpty()) {
            txt.append("\nWORST HANDOVER PAIRS\n");
            for (Map.Entry<String, List<TimedNote>> entry : linked) {
                String lab2 = (String) entry.getKey();
                List<TimedNote> occ = entry.getValue();
                txt.append("  " + lab2 + " : " + occ.size() + "x").append("\n");
                // the advice part of the first note of this pair
                String advice = StringsKt.substringAfter(((TimedNote) CollectionsKt.first(occ)).detail, ". ", "");
                String beforeBoth = StringsKt.substringBefore(advice, " Both PCIs", advice);
                String example = StringsKt.trim(StringsKt.substringBefore(beforeBoth, " Inter-frequency", beforeBoth)).toString();
                if (example.length() > 0) {
                    txt.append("      -> " + example).append("\n");
                }
            }
        }

        txt.append("\nLimits: mod 3 is judged from the neighbour lists of the recording (needs BrabeVik v66 or later); A3 timing from about 1 s samples. Parameters are the network's: these are suggestions to test on the same route.\n");
        List overlayRects = CollectionsKt.emptyList();
        OverlayData.rects = overlayRects;
        List overlaySites = CollectionsKt.emptyList();
        OverlayData.sites = overlaySites;
        List overlayLegend = CollectionsKt.emptyList();
        OverlayData.legend = overlayLegend;
        // This replaces the sites assigned just above, so the overlay sites are this report's
        // notes.
        OverlayData.sites = marks;
        OverlayData.summary = "Mod 3 + A3";
        // loaded is true only when at least one note was produced.
        OverlayData.loaded = !marks.isEmpty();

        return new ReportResult(marks, txt.toString(), shown.size(), late, withMod3);
    }

    /** Builds the report and leaves the map overlay as it was before. */
    public static ReportResult buildReportKeepingState(DriveTestReport d) {
        // buildReport overwrites all five overlay fields, so they are saved before it runs.
        List keepRects = OverlayData.rects;
        List keepSites = OverlayData.sites;
        List keepLegend = OverlayData.legend;
        String keepSummary = OverlayData.summary;
        boolean keepLoaded = OverlayData.loaded;
        ReportResult result = buildReport(d);
        OverlayData.setRects(keepRects);
        OverlayData.sites = keepSites;
        OverlayData.legend = keepLegend;
        OverlayData.summary = keepSummary;
        OverlayData.loaded = keepLoaded;
        return result;
    }

    public static final String[] letters = {"3", "L", "E", "P", "W", "M", "C"};

    public static final String[] descriptions = {
            "mod-3 interference (same-carrier cell, PCI mod 3 equal, within 6 dB)",
            "A3 late handover", "A3 too early", "ping-pong", "wrong cell (a stronger one existed)",
            "handover between two cells with the same PCI mod 3",
            "PCI audit: same-carrier cells sharing a PCI group, close in level"
    };
}
