/*
 * Runs one of many UI actions on a MainActivity. The action is picked by the code fixed at
 * construction and dispatched when invoke is called as a Kotlin Function0. Most codes hand a
 * request-code field of the activity to openDocumentPicker or openFilePicker. Others build and
 * show AlertDialogs (KPI targets, sector analysis, antenna direction, reselection policy, bin
 * size) and start background work, or run a CellReport over the monitor's sites. Codes 0, 5 and 7
 * chain through showLicenseDialog with another handler. Code 28 and any unlisted code restore a
 * band preference and return a status string.
 */
package app.brabevik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * Extends Kotlin's Lambda with arity 0 (super(0)) so an instance can be passed wherever a
 * Function0 is expected, as cases 5 and 7 do with showLicenseDialog.
 */
public final class ActionDialogHandler extends Lambda implements Function0 {
    /**
     * Selects the branch in invoke; any value other than 0 to 28, negative ones included, falls to
     * the default branch.
     */
    public final int action;
    public final MainActivity activity;

    public ActionDialogHandler(int action, MainActivity mainActivity) {
        super(0);
        this.action = action;
        this.activity = mainActivity;
    }

    /**
     * Every branch that breaks out of the switch yields Unit, but case 28 and the default return a
     * String, so a caller reading the result gets one of two types.
     */
    @Override
    public final Object invoke() {
        // Prefix for a failed band restore; a successful restore gets the check mark instead.
        String failMark = "✘ ";
        int i = 0;
        switch (this.action) {
            case 0: {
                MainActivity activity = this.activity;
                // A MenuAction2 built with code 29 is the continuation handed to
                // showLicenseDialog; whether and when it runs is decided by that method.
                MenuAction2 menuAction = new MenuAction2(29, activity);
                int initialState = MainActivity.INITIAL_STATE;
                activity.showLicenseDialog(menuAction);
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                // Cases 2, 3, 6, 12, 16, 19, 20, 23, 24, 25 and 26 follow this same pattern, each
                // with its own request-code field of the activity.
                activity.openDocumentPicker(activity.codePrev);
                break;
            }
            case 2: {
                MainActivity activity = this.activity;
                activity.openDocumentPicker(activity.codeCancel);
                break;
            }
            case 3: {
                MainActivity activity = this.activity;
                activity.openDocumentPicker(activity.codeSettings);
                break;
            }
            case 4: {
                MainActivity activity = this.activity;
                // openFilePicker is static and takes the request code first; cases 21 and 27 use
                // it the same way with beforeAfterRequestCode and anomalyRequestCode.
                MainActivity.openFilePicker(activity.abCompareRequestCode, activity);
                break;
            }
            case 5: {
                MainActivity activity = this.activity;
                // The handler built here runs case 4 if showLicenseDialog invokes it, so the same
                // file picker opens; case 7 does likewise with code 6.
                ActionDialogHandler handler = new ActionDialogHandler(4, activity);
                int initialState = MainActivity.INITIAL_STATE;
                activity.showLicenseDialog(handler);
                break;
            }
            case 6: {
                MainActivity activity = this.activity;
                activity.openDocumentPicker(activity.codeConfirm);
                break;
            }
            case 7: {
                MainActivity activity = this.activity;
                ActionDialogHandler handler = new ActionDialogHandler(6, activity);
                int initialState = MainActivity.INITIAL_STATE;
                activity.showLicenseDialog(handler);
                break;
            }
            case 8: {
                MainActivity activity = this.activity;
                CellMonitor cellMonitor = activity.monitor;
                // Cases 8 to 11 and case 23 need the monitor to be set. Reading it earlier makes
                // the Kotlin intrinsic throw UninitializedPropertyAccessException naming mon, so
                // the throw null after it is never reached.
                if (cellMonitor != null) {
                    List list = cellMonitor.sites;
                    // Case n runs CellReport with mode n − 7 and a ResultActionHandler with code n
                    // + 16; case 10, for example, uses mode 3 and handler code 26.
                    activity.startWorker(new CellReport(list, 1), new ResultActionHandler(24, activity));
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
            }
            case 9: {
                MainActivity activity = this.activity;
                CellMonitor cellMonitor = activity.monitor;
                if (cellMonitor != null) {
                    List list = cellMonitor.sites;
                    activity.startWorker(new CellReport(list, 2), new ResultActionHandler(25, activity));
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
            }
            case 10: {
                MainActivity activity = this.activity;
                CellMonitor cellMonitor = activity.monitor;
                if (cellMonitor != null) {
                    List list = cellMonitor.sites;
                    activity.startWorker(new CellReport(list, 3), new ResultActionHandler(26, activity));
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
            }
            case 11: {
                MainActivity activity = this.activity;
                CellMonitor cellMonitor = activity.monitor;
                if (cellMonitor != null) {
                    List list = cellMonitor.sites;
                    activity.startWorker(new CellReport(list, 4), new ResultActionHandler(27, activity));
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
            }
            case 12: {
                MainActivity activity = this.activity;
                activity.openDocumentPicker(activity.codeReset);
                break;
            }
            case 13: {
                MainActivity activity = this.activity;
                int initialState = MainActivity.INITIAL_STATE;
                // Mode 0 is MODE_PRIVATE. Each KPI target falls back to the default given here
                // when its key is absent, and the same values seed both the form fields and the
                // suggested KpiThresholds.
                SharedPreferences sp = activity.getSharedPreferences("brabevik", 0);
                Intrinsics.checkNotNull(sp);
                int rsrp = sp.getInt("kpi_rsrp", -100);
                int rsrpPct = sp.getInt("kpi_rsrp_pct", 95);
                int sinr = sp.getInt("kpi_sinr", 5);
                int sinrPct = sp.getInt("kpi_sinr_pct", 90);
                int ho = sp.getInt("kpi_ho", 6);
                int pp = sp.getInt("kpi_pp", 10);
                int ping = sp.getInt("kpi_ping", 60);
                KpiThresholds suggested = new KpiThresholds(rsrp, rsrpPct, sinr, sinrPct, ho, pp, ping);
                // Converts 18 dp to pixels and truncates: at density 2.75 that gives 49 px, and
                // the top padding is half of that, 24 px.
                int padding = (int) (activity.getResources().getDisplayMetrics().density * 18.0f);
                LinearLayout form = ViewUtilsKt.createLinearLayout(1, activity);
                form.setPadding(padding, padding / 2, padding, 0);
                EditText eRsrp = activity.addLabeledField(form, "RSRP threshold (dBm)", String.valueOf(rsrp));
                EditText eRsrpPct = activity.addLabeledField(form, "... must hold in this % of samples", String.valueOf(rsrpPct));
                EditText eSinr = activity.addLabeledField(form, "SINR threshold (dB)", String.valueOf(sinr));
                EditText eSinrPct = activity.addLabeledField(form, "... must hold in this % of samples", String.valueOf(sinrPct));
                EditText eHo = activity.addLabeledField(form, "Max handovers per minute", String.valueOf(ho));
                EditText ePp = activity.addLabeledField(form, "Max ping-pong share of handovers (%)", String.valueOf(pp));
                EditText ePing = activity.addLabeledField(form, "Max average ping (ms)", String.valueOf(ping));
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("KPI targets");
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(form);
                // SaveTargetsListener receives the preferences, every field and the suggested
                // thresholds. The negative button has no listener, so it only dismisses the
                // dialog.
                builder.setView(scroll).setPositiveButton("Save", new SaveTargetsListener(sp, activity, eRsrp, suggested, eRsrpPct, eSinr, eSinrPct, eHo, ePp, ePing)).setNegativeButton(CellAnalysis2.arabicUi ? "إلغاء" : "Cancel", null).show();
                break;
            }
            case 14: {
                MainActivity activity = this.activity;
                int initialState = MainActivity.INITIAL_STATE;
                int padding = (int) (activity.getResources().getDisplayMetrics().density * 18.0f);
                TextView note = new TextView(activity);
                note.setText(CellAnalysis2.arabicUi ? "تحليل المسار المسجّل مقابل أبراجك…" : "Analysing the recorded track against your towers…");
                note.setTextSize(13.0f);
                note.setPadding(padding, padding, padding, padding / 2);
                LinearLayout column = new LinearLayout(activity);
                column.setOrientation(1);
                column.addView(note);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(CellAnalysis2.arabicUi ? "تحليل القطاعات" : "Sector analysis");
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(column);
                // The dialog is created and shown before startWorker, so it is on screen before
                // the background work begins.
                AlertDialog alert = builder.setView(scroll).setPositiveButton(CellAnalysis2.arabicUi ? "إغلاق" : "Close", null).setNeutralButton(CellAnalysis2.arabicUi ? "أظهر على الخريطة" : "Show on map", new MenuClickListener(13, activity)).create();
                alert.show();
                // The worker's callback is built around the note view, which is the only view in
                // the dialog's column.
                activity.startWorker(new MenuTask(12, activity), new DispatchFunction(0, note));
                break;
            }
            case 15: {
                int initialState = MainActivity.INITIAL_STATE;
                this.activity.showSimulatorMenu();
                break;
            }
            case 16: {
                Context context = this.activity;
                // Throws if the activity is null; the activity is also the Context used to read
                // preferences.
                Intrinsics.checkNotNullParameter(context, "ctx");
                SharedPreferences sp = context.getSharedPreferences("brabevik", 0);
                String providerName = sp.getString("ai_provider", "gemini");
                if (providerName == null) {
                    providerName = "gemini";
                }
                // Looks up an encrypted key stored per provider as key_enc_ followed by the
                // provider name; a null provider string is treated as the default, gemini.
                String encrypted = sp.getString("key_enc_" + providerName, (String) null);
                if (encrypted == null) {
                    // Only the default provider may fall back to the unsuffixed key_enc entry; any
                    // other provider without its own entry has no key.
                    encrypted = providerName.equals("gemini") ? sp.getString("key_enc", (String) null) : null;
                }
                String apiKey = encrypted != null ? CellAnalysis2.decrypt(encrypted) : null;
                // hasKey is 1 when a non-blank decrypted key exists and 0 otherwise. A null or
                // whitespace-only key gives 1 ^ 1 = 0, and a key with text gives 0 ^ 1 = 1.
                int hasKey = (apiKey == null || StringsKt.isBlank(apiKey) ? 1 : i) ^ 1;
                MainActivity activity = this.activity;
                if (hasKey == 0) {
                    // Duration 1 is Toast.LENGTH_LONG, and no picker opens while the key is
                    // missing.
                    Toast.makeText(activity, CellAnalysis2.arabicUi ? "أضف مفتاح AI أولاً (إعدادات التقرير)." : "Add an AI key first (Report settings).", 1).show();
                    break;
                } else {
                    activity.openDocumentPicker(activity.codeAbout);
                    break;
                }
            }
            case 17: {
                int initialState = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                int padding = (int) (activity.getResources().getDisplayMetrics().density * 18.0f);
                LinearLayout box = ViewUtilsKt.createLinearLayout(1, activity);
                TextView note = new TextView(activity);
                note.setText("Measuring the bearing of every sector...");
                note.setTextSize(13.0f);
                note.setPadding(padding, padding, padding, padding / 2);
                box.addView(note);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Antenna direction check");
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(box);
                AlertDialog alert = builder.setView(scroll).setPositiveButton("Close", null).create();
                alert.show();
                // MonitorTask runs on a plain new thread rather than through startWorker, and is
                // given the note, the box and the padding of the open dialog.
                Thread t = new Thread(new MonitorTask(activity, note, box, padding));
                t.start();
                break;
            }
            case 18: {
                int initialState = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                int padding = (int) (activity.getResources().getDisplayMetrics().density * 18.0f);
                TextView body = new TextView(activity);
                // The policy text from ReselectionLadder.describe is shown monospaced and
                // selectable.
                body.setText(ReselectionLadder.describe());
                body.setTypeface(Typeface.MONOSPACE);
                body.setTextSize(12.5f);
                body.setTextIsSelectable(true);
                body.setPadding(padding, padding, padding, padding);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Reselection policy");
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(body);
                AlertDialog alert = builder.setView(scroll).setPositiveButton("Close", null).setNeutralButton("Copy", new MenuClickListener(14, activity)).create();
                alert.show();
                break;
            }
            case 19: {
                MainActivity activity = this.activity;
                activity.openDocumentPicker(activity.codeFilter);
                break;
            }
            case 20: {
                MainActivity activity = this.activity;
                activity.openDocumentPicker(activity.cellsRequestCode);
                break;
            }
            case 21: {
                MainActivity activity = this.activity;
                MainActivity.openFilePicker(activity.beforeAfterRequestCode, activity);
                break;
            }
            case 22: {
                int initialState = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                activity.getClass();
                // The sizes array holds 25, 50 and 100, the same values in the same order as the
                // three labels, and is passed to AlertClickHandler together with the count 3.
                new AlertDialog.Builder(activity).setTitle("Problem finder: bin size").setItems((CharSequence[]) new String[]{"25 m (dense urban)", "50 m (urban / suburban)", "100 m (rural, highway)"}, new AlertClickHandler(activity, new double[]{25.0d, 50.0d, 100.0d}, 3)).show();
                break;
            }
            case 23: {
                MainActivity activity = this.activity;
                CellMonitor cellMonitor = activity.monitor;
                if (cellMonitor != null) {
                    // The picker opens only when the monitor holds at least one site; with none, a
                    // long toast asks for towers to be imported and nothing else happens.
                    if (!cellMonitor.sites.isEmpty()) {
                        activity.openDocumentPicker(activity.codeHelp);
                        break;
                    } else {
                        Toast.makeText(activity, CellAnalysis2.arabicUi ? "استورد أبراجك أولاً (مع PCI)" : "Import your towers first (with PCIs)", 1).show();
                        break;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
            }
            case 24: {
                MainActivity activity = this.activity;
                activity.openDocumentPicker(activity.codeEdit);
                break;
            }
            case 25: {
                MainActivity activity = this.activity;
                activity.openDocumentPicker(activity.codeStats);
                break;
            }
            case 26: {
                MainActivity activity = this.activity;
                activity.openDocumentPicker(activity.bandRequestCode);
                break;
            }
            case 27: {
                MainActivity activity = this.activity;
                MainActivity.openFilePicker(activity.anomalyRequestCode, activity);
                break;
            }
            case 28: {
                // Restores the item at the lte_bandpref path from the lock_band_backup entry. The
                // status text gets the check mark on success or failMark otherwise, so ok false
                // with text T returns "✘ T".
                StatusMessage restoreBands = BandLocker.INSTANCE.restoreBands(this.activity, "/nv/item_files/modem/mmode/lte_bandpref", "lock_band_backup");
                return (restoreBands.ok ? "✔ " : failMark) + restoreBands.text;
            }
            default: {
                BandLocker bandLocker = BandLocker.INSTANCE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "ctx");
                // Works like case 28 but uses the nr5g_band_pref path and the lock_nrband_backup
                // entry.
                StatusMessage restoreBands = bandLocker.restoreBands(activity, "/nv/item_files/modem/nas/nr5g_band_pref", "lock_nrband_backup");
                return (restoreBands.ok ? "✔ " : failMark) + restoreBands.text;
            }
        }
        // Reached only through a break, so every branch except case 28 and the default yields
        // Unit.
        return Unit.INSTANCE;
    }
}
