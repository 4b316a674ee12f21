/*
 * Handles a pick in one of two single-choice settings dialogs, where w is the chosen index into
 * pct. pct must hold at least w+1 entries, in the same order as the dialog's items. With tk 0 the
 * value becomes the monitor's lastUpdateMillis and is saved under ping_win_ms. Otherwise it
 * becomes lastTime, is saved under poll_ms, and the weak-signal dialog then opens with the current
 * weakDbm preselected.
 */
package app.brabevik;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.example.brabevik.MainActivity;

/* tk 0 = ping window choice; any other value = poll interval choice, followed by the weak-signal alert dialog. */
public final class SettingsClickListener implements DialogInterface.OnClickListener {

    public final int tk;
    public final MainActivity that;
    public final long[] pct;

    public SettingsClickListener(MainActivity that, long[] pct, int tk) {
        this.tk = tk;
        this.that = that;
        this.pct = pct;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        switch (tk) {
            // Ping window.
            case 0 -> {
                MainActivity that = this.that;
                long[] pct = this.pct;
                CellMonitor monitor = that.mon;

                // The field is set before the preference is saved, so the running monitor sees the
                // new value at once, while apply() writes asynchronously.
                monitor.lastUpdateMillis = pct[w];
                monitor.prefs.edit().putLong("ping_win_ms", pct[w]).apply();
                d.dismiss();

            }
            // Polling interval, then ask for the weak-signal threshold.
            default -> {
                MainActivity that = this.that;
                long[] pct = this.pct;

                CellMonitor monitor = that.mon;

                monitor.lastTime = pct[w];
                monitor.prefs.edit().putLong("poll_ms", pct[w]).apply();
                // The first dialog is dismissed before the second is shown, so the two never
                // stack.
                d.dismiss();

                var flat = new String[]{"-100 dBm",
                        "-105 dBm", "-110 dBm", "-115 dBm"};
                // pk is index-aligned with flat: label i describes value pk[i].
                var pk = new int[]{-100,
                        -105, -110, -115};

                int current = that.mon.weakDbm;
                int found = -1;
                // Only an exact match counts, so a stored value between steps, such as -108, finds
                // nothing and falls back to index 2.
                for (int j = 0; j < pk.length; j++) {
                    if (pk[j] == current) {
                        found = j;
                        break;
                    }
                }
                // Unknown threshold: preselect -110 dBm.
                int p = found < 0 ? 2 : found;
                // The choice goes to SettingsChoiceListener together with pk, and the null Cancel
                // listener just closes the dialog.
                new AlertDialog.Builder(that).setTitle("Weak signal alert below")
                                .setSingleChoiceItems((CharSequence[]) flat, p,
                                        new SettingsChoiceListener(that, pk, 4))
                                         .setNegativeButton(CellAnalysis2.arabicUi
                                                 ? "إلغاء" : "Cancel", null).show();

            }
        }
    }
}
