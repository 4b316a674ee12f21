package app.brabevik;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Pair;

/**
 * Compares this run's log with an earlier BrabeVik log from Downloads that covers
 * the same ground. Both logs are binned on the same 30 m grid around the first
 * fix of this run, and only bins present in both logs are compared.
 */
public abstract class SectorAnalyzer {

    /**
     * Fixed-width digits make string order follow digit order, which the name comparison below
     * relies on.
     */
    public static final Pattern FILE_PATTERN =
            Pattern.compile("netmon_\\d{8}_\\d{6}\\.csv");

    private static final double CELL_METERS = 30.0,
            METERS_PER_DEG_LAT = 111_320.0,
            DELTA_LIMIT = 6.0,          // change in a bin's average that counts as better or worse
            OVERLAP_FLOOR = 0.4;        // share of the smaller log's bins that must be in common

    private static final int COVERAGE_WARN = 10,   // bins needed before a comparison means anything
            MAX_SCANNED = 8,            // recent logs opened per search
            MIN_USABLE = 2;             // samples in a bin before its average is trusted

    public static SectorReport findMatchingRun(Context ctx, DriveTestReport current,
                                               String currentName, int targetRsrp) {
        // The first row with both coordinates anchors the grid; past logs are binned around this
        // same point so their bin keys line up.
        CellSnapshot2 origin = null;
        for (CellSnapshot2 s : (List<CellSnapshot2>) current.readings) {
            if (s.lat != null && s.lon != null) {
                origin = s;
                break;
            }
        }
        if (origin == null) {
            return null;
        }

        double lat0 = origin.lat;
        double lon0 = origin.lon;
        // East-west metres per degree shrink with cos(latitude). At 60 degrees scaleX is 0.5, so
        // one degree of longitude is about 55,660 m.
        double scaleX = Math.cos(Math.toRadians(lat0));

        HashMap<Long, Agg> currentBins = binSamples(current, lat0, lon0, scaleX);
        LinkedHashMap<Long, Agg> cu = new LinkedHashMap<>();
        for (Map.Entry<Long, Agg> e : currentBins.entrySet()) {
            // Bins heard fewer than MIN_USABLE times are dropped before coverage is counted.
            if (e.getValue().rsrpHits >= MIN_USABLE) {
                cu.put(e.getKey(), e.getValue());
            }
        }
        if (cu.size() < COVERAGE_WARN) {
            return null;
        }

        Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        String[] projection = {"_id", "_display_name"};
        // The trailing % also matches other folders starting with BrabeVik and anything below them.
        String[] selectionArgs = {Environment.DIRECTORY_DOWNLOADS + "/BrabeVik%"};
        // Only logs named before the current one, newest first.
        ArrayList<Pair<Long, String>> candidates = new ArrayList<>();
        try (Cursor cursor = ctx.getContentResolver().query(uri, projection, "relative_path LIKE ?",
                selectionArgs, "_display_name DESC")) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(1);
                    if (name == null || name.equals(currentName) || !FILE_PATTERN.matcher(name).matches()
                            || name.compareTo(currentName) >= 0) {
                        continue;
                    }
                    candidates.add(new Pair<>(cursor.getLong(0), name));
                }
            }
        }

        // Only the MAX_SCANNED newest candidates are opened; older logs are never read, even if
        // they would match.
        for (Pair<Long, String> candidate : candidates.subList(0, Math.min(MAX_SCANNED, candidates.size()))) {
            long id = candidate.getFirst();
            String name = candidate.getSecond();
            try {
                // The stream is closed by the reader's try-with-resources below.
                InputStream stream = ctx.getContentResolver()
                        .openInputStream(ContentUris.withAppendedId(uri, id));
                if (stream == null) {
                    continue;
                }
                String text;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8), 8192)) {
                    StringBuilder sb = new StringBuilder();
                    char[] buffer = new char[8192];
                    int read;
                    while ((read = reader.read(buffer)) != -1) {
                        sb.append(buffer, 0, read);
                    }
                    text = sb.toString();
                }

                DriveTestReport past = CellAnalysis2.parseLog(name, text);
                if (past == null) {
                    continue;
                }
                HashMap<Long, Agg> pastBins = binSamples(past, lat0, lon0, scaleX);
                LinkedHashMap<Long, Agg> pastUsable = new LinkedHashMap<>();
                for (Map.Entry<Long, Agg> e : pastBins.entrySet()) {
                    if (e.getValue().rsrpHits >= MIN_USABLE) {
                        pastUsable.put(e.getKey(), e.getValue());
                    }
                }

                ArrayList<Long> common = new ArrayList<>();
                for (Long key : cu.keySet()) {
                    if (pastUsable.containsKey(key)) {
                        common.add(key);
                    }
                }
                // Needs at least 10 shared bins and at least 40% of the smaller usable set. With
                // 30 and 50 usable bins, 12 shared bins are required.
                if (common.size() >= COVERAGE_WARN
                        && !(common.size() < Math.min(cu.size(), pastUsable.size()) * OVERLAP_FLOOR)) {
                    // The first log that passes wins, which is the newest qualifying one.
                    return buildStats(past, name, cu, pastUsable, common, lat0, lon0, scaleX, targetRsrp);
                }
            } catch (Exception e) {
                // unreadable or malformed log: try the next one
            }
        }
        return null;
    }

    public static SectorReport buildStats(DriveTestReport report, String name, LinkedHashMap<Long, Agg> cur,
                                          LinkedHashMap<Long, Agg> past, ArrayList<Long> common,
                                          double lat0, double lon0, double scaleX, int targetRsrp)
    {
        ArrayList<Pair<Double, Metrics>> spots = new ArrayList<>();

        double rsrpDelta = 0, sinrShift = 0;
        int nShift = 0;
        int nowOnTarget = 0 , pastOnTarget = 0 , improved = 0 ,worsened = 0;

        for (long k : common) {
            Agg pastBin = past.get(k);
            Agg nowBin = cur.get(k);
            // When called from findMatchingRun, every shared bin has rsrpHits >= MIN_USABLE, so
            // these divisions never divide by zero.
            double pastRsrp = pastBin.rsrpSum / pastBin.rsrpHits;
            double nowRsrp = nowBin.rsrpSum / nowBin.rsrpHits;
            double delta = nowRsrp - pastRsrp;

            rsrpDelta += delta;

            double shift;
            // The RSSI shift is counted only where both bins have readings. Elsewhere the spot
            // gets 0, but nShift is not raised.
            if (pastBin.sinrHits > 0 && nowBin.sinrHits > 0) {
                shift = nowBin.sinrSum / nowBin.sinrHits - pastBin.sinrSum / pastBin.sinrHits;
                sinrShift += shift;
                nShift++;
            } else {
                shift = 0.0;
            }

            double threshold = targetRsrp;
            // A bin counts when its average is at or above the RSRP target, judged separately for
            // the past and the current log.
            if (pastRsrp >= threshold) {
                pastOnTarget++;
            }

            if (nowRsrp >= threshold) {
                nowOnTarget++;
            }

            // A drop of exactly 6 counts as worsened; only worsened bins become candidate spots.
            if (delta <= -DELTA_LIMIT) {
                worsened++;

                // Casting each half to int restores the signed row and column, and +0.5 moves to
                // the bin centre. Row 1 gives lat0 + 45/111320 degrees.
                Metrics spot = new Metrics(lat0 + (((int) (k >> 32)) + 0.5) * CELL_METERS / METERS_PER_DEG_LAT, lon0 + (((int) (k & 0xFFFFFFFFL)) + 0.5) * CELL_METERS / (scaleX * METERS_PER_DEG_LAT), pastRsrp, nowRsrp, shift);

                spots.add(new Pair<>(delta, spot));

            } else if (delta >= DELTA_LIMIT) {
                improved++;
            }
        }

        // Largest drops first, keep the five worst.
        ArrayList<Pair<Double, Metrics>> picked = new ArrayList<>(spots);
        picked.sort((a, b) -> a.getFirst().compareTo(b.getFirst()));
        List<Pair<Double, Metrics>> worstt = picked.subList(0, Math.min(5, picked.size()));
        ArrayList<Metrics> worst = new ArrayList<>(worstt.size());
        for (Pair<Double, Metrics> p : worstt) {
            worst.add(p.getSecond());
        }

        // When called from findMatchingRun, denom is at least 10. Percentages are of shared bins,
        // not of all current bins.
        double denom = common.size();
        // The mean shift is NaN when no shared bin had readings in both logs.
        return new SectorReport(name, report.startMs, common.size(), cur.size(), rsrpDelta / denom, nShift > 0 ? sinrShift / nShift : Double.NaN, worsened * 100.0 / denom, improved * 100.0 / denom, pastOnTarget * 100.0 / denom, nowOnTarget * 100.0 / denom, worst);
    }

    public static HashMap<Long, Agg> binSamples(DriveTestReport r, double lat0, double lon0, double scaleX) {
        HashMap<Long, Agg> agg = new HashMap<>();

        for (CellSnapshot2 s : (List<CellSnapshot2>) r.readings) {
            // A row is skipped entirely if it lacks coordinates or has rsrp at MAX_VALUE or outside
            // the open range -200..100.
            if (s.lat != null && s.lon != null && s.rsrp != Integer.MAX_VALUE && s.rsrp > -200 &&
                    s.rsrp < 100) {
                // The high 32 bits hold the northward cell index and the low 32 bits the eastward
                // one. The mask stops a negative east index from overwriting the north half. For
                // example, 45 m north and 20 m west gives row 1, column -1, key 0x1_FFFFFFFF.
                long key = ((long) Math.floor((s.lat - lat0) * METERS_PER_DEG_LAT / CELL_METERS) << 32)
                        | ((long) Math.floor((s.lon - lon0) * METERS_PER_DEG_LAT * scaleX / CELL_METERS) & 0xFFFFFFFFL);

                Agg a = agg.get(key);
                if (a == null) {
                    a = new Agg();
                    agg.put(key, a);
                }

                a.rsrpHits++;
                a.rsrpSum += (double) s.rsrp;

                // sinr is averaged only within the same range, so a bin can have RSRP samples
                // but no SINR hits.
                if (s.sinr != Integer.MAX_VALUE && s.sinr > -200 && s.sinr < 100) {
                    a.sinrSum += (double) s.sinr;
                    a.sinrHits++;
                }
            }
        }

        return agg;
    }

}
