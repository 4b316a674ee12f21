package app.brabevik;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

/**
 * Reads, locks and restores the modem's cellular bands through the root shell
 * and the bundled diag helper (EFS get/put/rm).
 * The original value is backed up once, in the preferences and in
 * /sdcard/Download/BrabeVik/modem_backup.txt.
 */
public final class BandLocker {

    public static final BandLocker INSTANCE = new BandLocker();

    /**
     * Entries pair by index with BAND_MASKS, so both arrays must keep the same length and order.
     */
    public static final String[] BAND_NAMES = {
            "Auto (5G/4G/3G/2G)", "5G only", "5G + 4G", "4G only", "3G only", "2G only", "4G + 3G (no 2G)",
    };
    /** Masks for the entries of BAND_NAMES (see bandBit). */
    public static final long[] BAND_MASKS = {
            bandBit(1) | bandBit(2) | bandBit(3) | bandBit(8) | bandBit(9) | bandBit(10) | bandBit(13)
                    | bandBit(15) | bandBit(16) | bandBit(17) | bandBit(19) | bandBit(20),
            bandBit(20),
            bandBit(20) | bandBit(13) | bandBit(19),
            bandBit(13) | bandBit(19),
            bandBit(3) | bandBit(8) | bandBit(9) | bandBit(10) | bandBit(15) | bandBit(17),
            bandBit(1) | bandBit(2) | bandBit(16),
            bandBit(3) | bandBit(8) | bandBit(9) | bandBit(10) | bandBit(15) | bandBit(17) | bandBit(13) | bandBit(19),
    };
    public static final int[] LTE_BANDS = {1, 3, 7, 8, 20, 28, 38, 40, 41, 42};
    public static final int[] NR_BANDS = {1, 3, 7, 8, 28, 40, 41, 77, 78, 79};

    public static final ValueFormatter MODE_AUTO = ValueFormatter.LOCK_BAND_BACKUP;
    public static final ValueFormatter MODE_5G_ONLY = ValueFormatter.LOCK_NRBAND_BACKUP;
    public static final ValueFormatter MODE_4G_ONLY = ValueFormatter.LOCK_CELL_ACTIVE;
    public static final ValueFormatter MODE_3G_ONLY = ValueFormatter.LOCK_NRCELL_ACTIVE;

    /** Describes a band bit mask (bit N-1 -> band N). */
    public static String describeBands(String hex, String prefix) {
        List bands;
        if (hex.length() == 0) bands = CollectionsKt.emptyList();
        else {
            // Byte i, bit j maps to band i*8+j+1, lowest bit first: hex "05" gives bands 1 and 3,
            // and "0001" gives band 9.
            byte[] b = RrcSchemaDecoder.INSTANCE.hexToBytes(hex);
            ArrayList<Integer> r = new ArrayList<>();
            for (int i = 0; i < b.length; i++) {
                for (int bit = 0; bit < 8; bit++)
                    if (((b[i] >> bit) & 1) == 1) r.add(i * 8 + bit + 1);
            }
            bands = r;
        }
        // An empty value means no stored setting (see readBands), so it is reported before any
        // count.
        if (hex.length() == 0) return "modem default (all bands)";
        // More than 20 allowed bands is reported as unlocked instead of listing them.
        if (bands.size() > 20) return bands.size() + " bands allowed (not locked)";
        if (bands.isEmpty()) return "no band (!)";
        return CollectionsKt.joinToString(bands, " ", "", "", -1, "...", new LabelFunction(1, prefix));
    }

    /**
     * Band N maps to bit N-1: band 1 is 1 and band 20 is 0x80000. Only bands 1 to 64 fit, because
     * Java masks a long shift to six bits and band 65 lands on bit 0 again.
     */
    public static long bandBit(int band) {
        return 1L << (band - 1);
    }

    /** Runs cmd and appends its output under a "== title ==" header. */
    public static final void appendSection(StringBuilder builder, String title, String cmd, int limit) {
        // The output is shown even when the command fails, and empty text prints "(empty)".
        StatusMessage result = runSu(cmd, 15000L);
        builder.append("== ");
        builder.append(title);
        builder.append(" ==\n");
        String output = StringsKt.take(result.text, limit);
        builder.append(StringsKt.isBlank(output) ? "(empty)" : output);
        builder.append("\n\n");
    }

    /** Writes the modem EFS file; backs up the current value first (only once). */
    public final StatusMessage lockBands(Context ctx, ArrayList list, String path, String backupKey, String label, String prefix) {

        // Rejected before the modem is touched, so no EFS write is tried with no band chosen.
        if (list.isEmpty()) return new StatusMessage(false, "Choose at least one band", 1);
        StatusMessage current = readBands(ctx, path);
        // A failed read aborts before the backup, so an error text is never stored as the original
        // value.
        if (!current.ok) return new StatusMessage(false, "Cannot read the modem "
                + label + " band setting: " + current.text, 1);
        SharedPreferences prefs = ctx.getSharedPreferences("brabevik", 0);
        // Only the first lock stores a backup and later locks keep it, so a restore returns to the
        // value from before any BrabeVik lock. Only a successful restore removes the key.
        if (!prefs.contains(backupKey)) {
            // An empty read (no stored value) is saved as "NONE", which restoreBands turns into
            // efsrm.
            String orig = current.text.length() == 0 ? "NONE" : current.text;
            prefs.edit().putString(backupKey, orig).apply();
            // Persistent copy on disk (Downloads/BrabeVik/modem_backup.txt).
            String stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                    + " " + path + " original = " + orig;
            // Single quotes are escaped for the shell.
            runSu("mkdir -p /sdcard/Download/BrabeVik; echo '" + StringsKt.replace(stamped, "'", "'\\''", false)
                    + "' >> /sdcard/Download/BrabeVik/modem_backup.txt", 20000);
        }
        // Build the bit mask.
        int size = Math.max(8, current.text.length() / 2);
        for (Number number : (ArrayList<Number>) list) size = Math.max(size, (number.intValue() + 7) / 8);
        byte[] mask = new byte[size];
        // The mask is at least 8 bytes (bands 1 to 64), or as many bytes as the current value
        // holds (a 22-digit value gives 11 bytes), or as many as the highest chosen band needs
        // (n78 needs 10).
        for (Number number : (ArrayList<Number>) list) {
            int b = number.intValue();
            // Bands below 1 are dropped silently. Band 20 sets bit 3 of mask[2], since 19/8 = 2
            // and 19%8 = 3.
            if (b >= 1 && b <= mask.length * 8) mask[(b - 1) / 8] |= 1 << ((b - 1) % 8);
        }
        // No separator: efsget answers the mask as one run of hex pairs (read by hexToBytes), and
        // the read-back below must equal this text.
        String hex = ArraysKt.joinToString(mask, "", "", "", -1, "...", ValueFormatter.HEX_BYTE);
        String out = runSu(shimCommand(ctx) + " efsput " + path + " " + hex, 20000).text;
        // Success needs "OK" in the helper output. On refusal the backup stays in place.
        if (!StringsKt.contains(out, "OK", false))
            return new StatusMessage(false, "Write refused by the modem: " + SequencesKt.last(StringsKt.lineSequence(out)), 1);
        // The read-back happens before the restart, and the lock counts as ok only when the modem
        // returns exactly the written hex.
        StatusMessage after = readBands(ctx, path);
        // The restart runs even when the read-back failed.
        runSu("cmd connectivity airplane-mode enable; sleep 3; cmd connectivity airplane-mode disable", 20000);
        boolean ok = after.ok && after.text.equals(hex);
        String msg = label + " locked to " + CollectionsKt.joinToString(list, " ", "", "", -1, "...", new LabelFunction(0, prefix))
                + " (modem now: " + describeBands(after.text, prefix) + ")";
        return new StatusMessage(ok, msg, 1);
    }

    /** Restores the value backed up by BrabeVik (efsrm if it never existed before). */
    public final StatusMessage restoreBands(Context ctx, String path, String backupKey) {

        SignallingCapture capture = SignallingCapture.INSTANCE;
        // A running capture is paused and given 3.5 s before the helper runs. It is not resumed
        // here.
        if (SignallingCapture.capturing) {
            capture.pauseCapture();
            try {
                Thread.sleep(3500L);
            } catch (InterruptedException e) {
                // The InterruptedException propagates undeclared, and sleep has already cleared
                // the interrupt flag.
                throw sneakyThrow(e);
            }
        }
        SharedPreferences prefs = ctx.getSharedPreferences("brabevik", 0);
        String orig = prefs.getString(backupKey, null);
        // No backup key means no BrabeVik lock, and that counts as success.
        if (orig == null) return new StatusMessage(true, "Nothing to restore (no lock made by BrabeVik)", 1);
        boolean isNone = orig.equals("NONE");
        String cmdText = isNone ? shimCommand(ctx) + " efsrm " + path
                : shimCommand(ctx) + " efsput " + path + " " + orig;
        String out = runSu(cmdText, 20000).text;
        boolean ok = StringsKt.contains(out, "OK", false);
        // The backup is dropped only on "OK", so a failed restore can be retried. The restart
        // below runs either way.
        if (ok) prefs.edit().remove(backupKey).apply();
        // Modem restart (airplane mode toggle).
        runSu("cmd connectivity airplane-mode enable; sleep 3; cmd connectivity airplane-mode disable", 20000);
        return new StatusMessage(ok, ok ? "Bands restored to the original setting"
                : "Restore failed: " + SequencesKt.last(StringsKt.lineSequence(out)) + " (original value: " + orig + ", also saved in Downloads/BrabeVik/modem_backup.txt)", 1);
    }

    /** Reads the band mask stored in the given modem EFS file. */
    public final StatusMessage readBands(Context ctx, String path) {

        SignallingCapture capture = SignallingCapture.INSTANCE;
        if (SignallingCapture.capturing) {
            capture.pauseCapture();
            try {
                Thread.sleep(3500L);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
        }
        StatusMessage r = runSu(shimCommand(ctx) + " efsget " + path, 20000);
        String out = r.text;
        // The value is the last OK/ERR line, or the whole output when there is none.
        String last = lastOkAnswer(out);
        String value = last != null ? last : out;
        // "OK <hex>" carries the stored mask after the prefix.
        if (value.startsWith("OK"))
            return new StatusMessage(true, StringsKt.trim(StringsKt.removePrefix(value, "OK")).toString(), 1);
        if (StringsKt.trim(value).toString().equals("ERR 2")) return new StatusMessage(true, "", 1); // no stored value: modem default
        return new StatusMessage(false, value, 1);
    }

    /** Shell command for the diag helper, with the shim preloaded when it is bundled. */
    public static String shimCommand(Context ctx) {
        String shim = ctx.getApplicationInfo().nativeLibraryDir + "/libnmshim.so";
        // When libnmshim.so is bundled it is preloaded into the helper. Both paths are
        // single-quoted for the shell.
        if (new File(shim).exists())
            return "export LD_PRELOAD='" + shim + "'; '" + diagCommand(ctx) + "'";
        return "'" + diagCommand(ctx) + "'";
    }

    /** Last non-blank line of the output. */
    public static String lastAnswer(String out) {
        Sequence lines = StringsKt.lineSequence(out);
        String last = null;
        for (Iterator iterator = lines.iterator(); iterator.hasNext();) {
            String line = (String) iterator.next();
            if (!StringsKt.isBlank(line)) {
                last = line;
            }
        }
        // Returns "(no answer)" when every line is blank, never null.
        return last == null ? "(no answer)" : last;
    }

    /** Last line that is an "OK" or "ERR" answer, else the whole output. */
    public static String lastOkAnswer(String out) {
        Sequence lines = StringsKt.lineSequence(out);
        String last = null;
        for (Iterator iterator = lines.iterator(); iterator.hasNext();) {
            String line = (String) iterator.next();
            if (StringsKt.startsWith(line, "OK", false) || line.startsWith("ERR")) {
                last = line;
            }
        }
        // Falls back to the full, possibly multi-line, output.
        return last != null ? last : out;
    }

    public static StatusMessage runSu(String cmd, long timeoutMs) {

        try {
            // stderr is merged into stdout so error text reaches the caller.
            Process proc = new ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start();
            StringBuilder sb = new StringBuilder();
            // Collects the process output into sb.
            Thread reader = new Thread(new LicenseCheckTask(proc, sb));
            reader.start();
            // Waits at most timeoutMs for the reader. A process still running then is destroyed
            // and rc becomes -1, and the output gathered so far is kept.
            reader.join(timeoutMs);
            // The output ends a moment before the process does; that moment is waited for.
            proc.waitFor(1000L, java.util.concurrent.TimeUnit.MILLISECONDS);
            int rc;
            try {
                rc = proc.exitValue();
            } catch (IllegalThreadStateException e) {
                proc.destroy();
                rc = -1;
            }
            // ok only reflects exit code 0. Callers that need the helper's verdict look for "OK"
            // in the text.
            return new StatusMessage(rc == 0, StringsKt.trim(sb.toString()).toString(), 1);
        } catch (Exception e) {
            // Any failure to start su ends here as a failed result, not an exception.
            return new StatusMessage(false, "su: " + e.getMessage(), 1);
        }
    }

    public static String diagCommand(Context ctx) {
        return ctx.getApplicationInfo().nativeLibraryDir + "/libnmdiag.so";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared return type lets callers write throw sneakyThrow(e). The method itself
        // never returns.
        throw (T) thrown;
    }
}
