/*
 * Keeps the latest cell-reselection settings for the serving LTE carrier and the other carriers in
 * static volatile fields. summary and describe render those fields as text. Both derive two levels
 * from them: the serving give-up level (threshServingHigh + threshServingLow) and each higher
 * carrier's take-over level (threshHigh + qRxLevMin). reset returns every field to its "nothing
 * read" value, and the per-UE steering lines are only touched while holding that list's own lock.
 */
package app.brabevik;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class ReselectionLadder {

    // ── Latest broadcast state ─────────────────────────────────────────────
    public static volatile long servingEarfcn;
    /**
     * Zero means unread, so the output that depends on it is skipped while it stays 0.
     */
    public static volatile int threshServingHigh;
    public static final ReselectionLadder INSTANCE = new ReselectionLadder();
    public static volatile List carriers = kotlin.collections.CollectionsKt.emptyList();
    /**
     * -1 means unread. While it stays -1, no carrier is treated as higher or lower than the
     * serving one.
     */
    public static volatile int servingPriority = -1;
    public static volatile int threshServingLow = -1;
    public static volatile String servingLabel = "";

    // Per-UE steering lines seen this session.
    public static final ArrayList steeringList = new ArrayList<>();
    public static String note = "";

    /** Level below which the serving carrier gives up. */
    public static int giveUpThreshold() {
        // Example: 4 and 6 give 10. Callers only print this when threshServingHigh is non-zero,
        // and describe and the gap check also need threshServingLow to be 0 or more.
        return threshServingHigh + threshServingLow;
    }

    public static boolean hasData() {
        // True once a serving priority has been read or any other carrier is known.
        return servingPriority >= 0 || !carriers.isEmpty();
    }

    public static Integer toInteger(Object v) {
        if (v instanceof Integer) return (Integer) v;
        // A Long is narrowed with a plain int cast, so values outside the int range wrap. Example:
        // 4294967297 becomes 1. Anything that is not a Number gives null.
        if (v instanceof Long) return Integer.valueOf((int) ((Number) v).longValue());
        if (v instanceof Number) return Integer.valueOf(((Number) v).intValue());
        return null;
    }

    /** One-line summary of the ladder. */
    public static String summary() {
        StringBuilder b = new StringBuilder("Reselection ladder");
        if (servingEarfcn > 0L) {
            b.append("");
            b.append(servingEarfcn);
        }
        if (servingPriority >= 0) {
            b.append(": serving priority ");
            b.append(servingPriority);
        }

        ArrayList higher = new ArrayList<>();
        for (Object o : carriers) {
            // A carrier counts as higher only when the serving priority is known. The lower test
            // below needs the carrier priority to be 0 or more and below the serving one, so it
            // too matches nothing while serving is -1.
            if (((LadderEntry) o).priority > servingPriority && servingPriority >= 0) {
                higher.add(o);
            }
        }
        ArrayList lower = new ArrayList<>();
        for (Object o : carriers) {
            int serving = servingPriority;
            int priority = ((LadderEntry) o).priority;
            if (priority >= 0 && priority < serving) {
                lower.add(o);
            }
        }

        if (!carriers.isEmpty()) {
            b.append("");
            b.append(kotlin.collections.CollectionsKt.joinToString(carriers, " ", "", "", -1, "...", LadderFormat.CARRIER));
        }

        if (!higher.isEmpty()) {
            Iterator iterator = higher.iterator();
            if (!iterator.hasNext()) {
                throw new NoSuchElementException();
            }
            // Keeps the lowest take-over level among the higher carriers, which is the first one
            // the phone could move to.
            int take = takeOverLevel((LadderEntry) iterator.next());
            while (iterator.hasNext()) {
                int next = takeOverLevel((LadderEntry) iterator.next());
                if (take > next) {
                    take = next;
                }
            }
            b.append("");
            b.append(higher.size());
            b.append(" higher layer(s) take over above ");
            b.append(take);
            b.append("");
        }
        // The give-up level is shown only when a lower layer exists and threshServingHigh has been
        // read.
        if (!lower.isEmpty() && threshServingHigh != 0) {
            b.append(" · drops to a lower layer only below ");
            b.append(giveUpThreshold());
            b.append("");
        }
        return b.toString();
    }

    public static Long toLong(Object v) {
        if (v instanceof Long) return (Long) v;
        if (v instanceof Integer) return Long.valueOf(((Number) v).intValue());
        // Other Number types are converted through longValue, and anything that is not a Number
        // gives null.
        if (v instanceof Number) return Long.valueOf(((Number) v).longValue());
        return null;
    }

    /** Level above which a higher-priority carrier takes the phone. */
    public static int takeOverLevel(LadderEntry entry) {
        // Example: threshHigh 10 with qRxLevMin -120 gives -110.
        return entry.threshHigh + entry.qRxLevMin;
    }

    /** Readable explanation of the ladder. */
    public static String describe() {
        StringBuilder b = new StringBuilder();
        // With nothing received, describe returns only a short help text.
        if (!hasData()) {
            return ViewUtilsKt.buildChecked(b,
                    "Nothing read yet.\n\nThe ladder comes from SIB3 and SIB5, which the phone only reads while the signalling capture is running. Start the capture (Signalling screen) and wait for one system-information cycle, a few seconds.",
                    "toString(...)");
        }

        b.append("What the network broadcasts here");
        if (servingLabel.length() > 0) {
            b.append("  (");
            b.append(servingLabel);
            b.append(")");
        }
        b.append("\n\nSERVING  ");
        b.append(servingEarfcn);
        b.append("  ");
        // The long EARFCN is cast to int before the band-name lookup.
        b.append(CoverageModel.bandName((int) servingEarfcn));
        if (servingPriority >= 0) {
            b.append("   priority ");
            b.append(servingPriority);
        }
        b.append("\n");
        if (threshServingHigh != 0) {
            b.append("");
            b.append(threshServingHigh);
            b.append("");
        }
        if (threshServingLow >= 0 && threshServingHigh != 0) {
            b.append("   threshServingLow ");
            b.append(threshServingLow);
            b.append(" dB  ->  gives up only below ");
            b.append(giveUpThreshold());
            b.append("");
        }
        b.append("\n");

        if (carriers.isEmpty()) {
            b.append("No other LTE carrier is broadcast here (no SIB5).\n");
        } else {
            b.append("OTHER CARRIERS, strongest priority first\n");
            for (LadderEntry entry : (List<LadderEntry>) carriers) {
                b.append("\n  ");
                b.append(entry.earfcn);
                b.append("  ");
                b.append(CoverageModel.bandName((int) entry.earfcn));
                b.append("   priority ");
                int priority = entry.priority;
                // An unread carrier priority is shown as "-", and then no higher, lower or equal
                // tag is added.
                b.append(priority < 0 ? "-" : String.valueOf(priority));
                if (servingPriority >= 0) {
                    int p = entry.priority;
                    if (p >= 0) {
                        b.append(p > servingPriority ? "  (higher)"
                                : entry.priority < servingPriority ? "  (lower)" : "  (equal)");
                    }
                }
                b.append("\n");
                // A higher carrier gets only its take-over line. The continue skips the
                // lower-carrier text for that entry.
                if (servingPriority >= 0 && entry.priority > servingPriority) {
                    b.append("     takes the phone as soon as it reads above ");
                    b.append(takeOverLevel(entry));
                    b.append(" dBm\n     (serving level is not part of that condition)\n");
                    continue;
                }
                if (servingPriority >= 0) {
                    int serving = servingPriority;
                    int p = entry.priority;
                    // A lower carrier can be used only when the serving level is under the give-up
                    // level and the carrier is above its own threshLow + qRxLevMin.
                    if (p >= 0 && p < serving) {
                        b.append("     usable only when serving < ");
                        b.append(giveUpThreshold());
                        b.append(" dBm and it is above ");
                        b.append(entry.threshLow + entry.qRxLevMin);
                        b.append("");
                    }
                }
            }
            b.append("\n");
        }

        // The explicit answer for the case in question.
        ArrayList higher = new ArrayList<>();
        for (Object o : carriers) {
            LadderEntry entry = (LadderEntry) o;
            if (servingPriority >= 0 && entry.priority > servingPriority) {
                higher.add(o);
            }
        }
        // This block also needs threshServingHigh to be non-zero, unlike the higher-layer count in
        // summary.
        if (!higher.isEmpty() && threshServingHigh != 0) {
            Iterator iterator = higher.iterator();
            if (!iterator.hasNext()) {
                throw new NoSuchElementException();
            }
            int take = takeOverLevel((LadderEntry) iterator.next());
            while (iterator.hasNext()) {
                int next = takeOverLevel((LadderEntry) iterator.next());
                if (take > next) {
                    take = next;
                }
            }
            b.append("-- What it means here --\nLeaves this carrier once any higher layer passes ");
            b.append(take);
            b.append("");
            if (threshServingLow >= 0) {
                b.append("Comes back only once the new one falls under ");
                b.append(giveUpThreshold());
                b.append(" dBm.\nGap between the two: ");
                // Example: a take-over level of -110 and a give-up level of -116 leave a gap of 6.
                // Since 6 is 8 or less, the warning is added.
                int gap = take - giveUpThreshold();
                b.append(gap);
                b.append("");
                if (gap <= 8) {
                    b.append("\n[!] A gap this small keeps the phone on the higher layer even when this carrier is far stronger, because the return needs the new cell to almost die first.\n");
                }
            }
            b.append("\n");
        }

        // Per-UE dedicated list, used to remove carriers while it is valid.
        ArrayList steer;
        synchronized (steeringList) {
            // Copies the list under its lock, so the text is built from a snapshot while other
            // threads may still add lines.
            steer = new ArrayList<>(steeringList);
        }
        if (!steer.isEmpty()) {
            b.append("-- Per-UE steering seen in this session (");
            b.append(steer.size());
            b.append(") --\n");
            // Prints at most the last 12 lines, though the heading shows the full count.
            for (String line : (List<String>) kotlin.collections.CollectionsKt.takeLast(steer, 12)) {
                b.append("\n  ");
                b.append(line);
                b.append("\n");
            }
            b.append("\nA carrier left out of a dedicated list is not a reselection candidate at all while that list is valid.\n");
        }
        return b.toString();
    }

    /**
     * The method locks the instance, while steeringList is cleared under its own lock, matching
     * the copy in describe.
     */
    public final synchronized void reset() {
        carriers = kotlin.collections.CollectionsKt.emptyList();
        servingEarfcn = 0L;
        servingPriority = -1;
        threshServingLow = -1;
        threshServingHigh = 0;
        servingLabel = "";
        note = "";
        synchronized (steeringList) {
            steeringList.clear();
        }
    }
}
