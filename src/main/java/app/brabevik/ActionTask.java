/*
 * Runs one of four main-screen actions chosen by kind when invoked as a no-argument Kotlin
 * function: starting the report service, locking LTE bands, locking 5G NR bands, or showing a
 * carrier picker. What items holds depends on kind: two strings for 0, an ArrayList of bands for 1
 * and 2, and Numbers for any other kind. Kind 0 and the picker return Unit, while the band locks
 * return a status string.
 */
package app.brabevik;

import android.app.AlertDialog;

import com.example.brabevik.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// 메인 화면 동작 — 보고서 시작, LTE/5G NR 대역 잠금, 시뮬레이션할 캐리어 선택
public final class ActionTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    /**
     * Selects the branch in invoke; every value other than 0, 1 and 2 reaches the picker.
     */
    public final int kind;
    public final MainActivity activity;
    public final List items;

    public ActionTask(MainActivity activity, List items, int kind) {
        super(0);
        this.kind = kind;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final Object invoke() {
        String fail = "\u2718 ";
        switch (this.kind) {
            case 0: {
                CellAnalysis2.startReportService(this.activity, (String) this.items.get(0), (String) this.items.get(1));
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                // The result text is prefixed with a tick mark when ok is true and with the cross
                // mark held in fail otherwise.
                StatusMessage res = BandLocker.INSTANCE.lockBands(this.activity, (ArrayList) this.items, "/nv/item_files/modem/mmode/lte_bandpref", "lock_band_backup", "LTE", "B");
                return (res.ok ? "\u2714 " : fail) + res.text;
            }
            case 2: {
                StatusMessage res = BandLocker.INSTANCE.lockBands(this.activity, (ArrayList) this.items, "/nv/item_files/modem/nas/nr5g_band_pref", "lock_nrband_backup", "5G NR", "n");
                return (res.ok ? "\u2714 " : fail) + res.text;
            }
            default: {
                MainActivity ac = this.activity;
                List bands = this.items;
                int i = MainActivity.INITIAL_STATE;
                // The all-carriers entry comes first and is localized when arabicUi is set, so
                // options ends up one element longer than bands.
                List entries = kotlin.collections.CollectionsKt.listOf(CellAnalysis2.arabicUi ? "\u0643\u0644 \u0627\u0644\u062D\u0648\u0627\u0645\u0644" : "All carriers");
                ArrayList<String> more = new ArrayList<String>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(bands, 10));
                Iterator it = bands.iterator();
                while (it.hasNext()) {
                    int val = ((Number) it.next()).intValue();
                    // Each band appears as its number, two spaces and its name; band 3 becomes "3
                    // " followed by bandName(3).
                    more.add(val + "  " + RrcMessageText.bandName(val));
                }
                String[] options = (String[]) kotlin.collections.CollectionsKt.plus(entries, more).toArray(new String[0]);
                new AlertDialog.Builder(ac).setTitle(CellAnalysis2.arabicUi ? "\u0645\u062D\u0627\u0643\u0627\u0629 \u0623\u064A \u062D\u0627\u0645\u0644\u061F" : "Simulate which carrier?").setItems(options, new ChoiceDialogListener(bands, ac, 2)).show();
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
