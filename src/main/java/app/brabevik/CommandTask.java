/*
 * Gives five shared Function0 instances whose invoke() branches on mode. Mode 0 returns a
 * comma-joined list of integers. Mode 1 runs an am start command through BandLocker.runSu and
 * reports whether the output mentions an error. Mode 2 finds a carriers row with content query,
 * inserts its id as the preferred APN, restarts mobile data and reports the preferred row with a
 * tick or cross. Modes 3 and 4 return Unit. Every shell step in modes 1 and 2 goes through
 * BandLocker.runSu with 20000L as the second argument.
 */
package app.brabevik;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class CommandTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    /**
     * Shared instances; mode picks the branch in invoke().
     */
    public static final CommandTask JOIN_CELLS = new CommandTask(0, 0);
    public static final CommandTask OPEN_SAMSUNG_MENU = new CommandTask(0, 1);
    public static final CommandTask SET_INTERNET_APN = new CommandTask(0, 2);
    public static final CommandTask NOOP_A = new CommandTask(0, 3);
    public static final CommandTask NOOP_B = new CommandTask(0, 4);
    public final int mode;

    public CommandTask(int arity, int mode) {
        super(arity);
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                // IntRange is inclusive, so this joins 512 values, from 47104 to 47615, each
                // formatted by FieldRenderer.INT_FORMAT. A limit of -1 means no truncation, so the
                // "..." marker is never appended.
                return CollectionsKt.joinToString(new IntRange(47104, 47615), ",", "", "", -1, "...", FieldRenderer.INT_FORMAT);
            case 1:
                {
                    // Success is judged from the output text alone, by matching "Error" through
                    // StringsKt.contains.
                    String output = BandLocker.runSu("am start -n com.sec.android.RilServiceModeApp/.ServiceModeApp -e keyString 2263", 20000L).text;
                    // Passing true makes the match case-insensitive, so "error" in any case also
                    // counts as failure.
                    return StringsKt.contains(output, "Error", true) ? "Samsung menu not available: ".concat(output) : "Samsung menu opened";
                }
            case 2:
                {
                    StatusMessage query = BandLocker.runSu("content query --uri content://telephony/carriers --projection _id:apn:type --where \"numeric='60301' AND apn='internet'\"", 20000L);
                    // Captures the digits after "_id=". Only the first match is used (find from
                    // index 0), so if several rows come back, the first listed row wins.
                    Pattern patternCompile = Pattern.compile("_id=(\\d+)");
                    Intrinsics.checkNotNullExpressionValue(patternCompile, "compile(...)");
                    String output = query.text;
                    Intrinsics.checkNotNullParameter(output, "input");
                    Matcher matcher = patternCompile.matcher(output);
                    Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                    MatchResult matchResult = new Regex(patternCompile).find(output, 0);
                    String apnId;
                    StatusMessage statusMessage;
                    // Group 1 holds the captured digits. With no match, the else branch reports
                    // failure and includes the raw query output.
                    if (matchResult != null && (apnId = (String) ((java.util.List) matchResult.getGroupValues()).get(1)) != null) {
                        StatusMessage insert = BandLocker.runSu("content insert --uri content://telephony/carriers/preferapn --bind apn_id:i:".concat(apnId), 20000L);
                        StatusMessage preferred = BandLocker.runSu("content query --uri content://telephony/carriers/preferapn --projection _id:name:apn", 20000L);
                        // Runs after both the insert and the readback, so the "Now preferred" text
                        // reflects the state just after the insert. Data is turned off for about
                        // two seconds and then on again.
                        BandLocker.runSu("svc data disable; sleep 2; svc data enable", 20000L);
                        String now = preferred.text;
                        // Unlike mode 1, this match is case-sensitive.
                        boolean success = StringsKt.contains(now, "apn=internet", false);
                        statusMessage = new StatusMessage(success, "APN id " + apnId + " -> preferred.\n" + insert.text + "\nNow preferred: " + now, 1);
                    } else {
                        statusMessage = new StatusMessage(false, "Mobilis Internet APN not found:\n".concat(output), 1);
                    }
                    // The ok flag becomes a tick or cross prefix on the combined text.
                    return (statusMessage.ok ? "✔ " : "✘ ") + statusMessage.text;
                }
            // Both mode 3 (NOOP_A) and every other mode, including 4 (NOOP_B), return Unit and run
            // nothing.
            case 3:
                return kotlin.Unit.INSTANCE;
            default:
                return kotlin.Unit.INSTANCE;
        }
    }
}
