/*
 * Runs one numbered menu action for MainActivity. invoke() switches on kind to toggle CellMonitor
 * settings, open dialogs, export data, or start document pickers tagged with the activity's
 * request codes. Most kinds read activity.monitor and stop through
 * throwUninitializedPropertyAccessException when it is null. Several kinds pass work on to
 * MenuClickListener, ChoiceDialogListener or SettingsAction objects built with their own numeric
 * kind, so those numbers choose what happens after the dialog. Kinds 4 and 18 do the same thing,
 * as do 17 and 20, and any kind outside 0 to 28 falls to the default picker.
 */
package app.brabevik;

import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Pair;
import kotlin.Unit;

/**
 * Runs one menu action chosen by kind. Every branch ends by returning Unit.INSTANCE, so the return value
 * never depends on which action ran.
 */
public final class MenuAction2 extends Lambda implements Function0 {
    /**
     * Chooses the branch in invoke(). It is set once in the constructor and never changed.
     */
    public final int kind;
    /**
     * The target of every action: its monitor, its request codes and its dialogs.
     */
    public final MainActivity activity;

    public MenuAction2(int i, MainActivity mainActivity) {
        // Arity 0 matches Function0, since invoke() takes no arguments.
        super(0);
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        String exportPath = null;
        switch (this.kind) {
            case 0:
                // SettingsAction's default branch is the auto ping dialog.
                mainActivity.showLicenseDialog(new SettingsAction(29, mainActivity));
                return Unit.INSTANCE;
            case 1:
                CellMonitor cellMonitor = mainActivity.monitor;
                if (cellMonitor == null) {
                    // A missing monitor stops the action here. If throwUninitializedPropertyAccessException returns, "throw null"
                    // raises a NullPointerException, so nothing below runs with a null monitor.
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // z is always the opposite of the current autoStart, so each call flips indoor
                // mode.
                boolean z = !cellMonitor.autoStart;
                if (z != cellMonitor.autoStart) {
                    cellMonitor.autoStart = z;
                    // Switching mode clears buffered GPS fixes and the cached location and resets
                    // hangCount, so readings from the old mode do not carry into the new one.
                    cellMonitor.gpsBuffer.clear();
                    cellMonitor.cachedLocation = null;
                    cellMonitor.hangCount = 0;
                    cellMonitor.enabled2 = true;
                    cellMonitor.recordEvent(z ? "Indoor mode ON" : "Indoor mode OFF", true);
                    cellMonitor.notifyChanged();
                }
                // The tab switch and the help dialog appear only when indoor mode is turned on.
                // Turning it off just logs and notifies.
                if (z) {
                    mainActivity.selectTab(1);
                    new AlertDialog.Builder(mainActivity).setTitle("Indoor mode").setMessage("GPS is ignored. Tap the map where you are now, then tap again each time you reach a new place (corner, door, end of a corridor). The readings in between are placed on the line between your taps.").setPositiveButton(!CellAnalysis2.arabicUi ? "OK" : "حسناً", null).show();
                }
                return Unit.INSTANCE;
            case 2:
                CellMonitor cellMonitor2 = mainActivity.monitor;
                if (cellMonitor2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // Flips enabled3 and stores it under "alerts" so the choice is kept. apply()
                // writes the preference in the background.
                cellMonitor2.enabled3 = !cellMonitor2.enabled3;
                cellMonitor2.prefs.edit().putBoolean("alerts", cellMonitor2.enabled3).apply();
                cellMonitor2.notifyChanged();
                return Unit.INSTANCE;
            case 3:
                CellMonitor cellMonitor3 = mainActivity.monitor;
                if (cellMonitor3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // cellsReady is stored under the "voice" key. "Voice on" is spoken only when it
                // has just been turned on, and nothing is said when it is turned off.
                cellMonitor3.cellsReady = !cellMonitor3.cellsReady;
                cellMonitor3.prefs.edit().putBoolean("voice", cellMonitor3.cellsReady).apply();
                if (cellMonitor3.cellsReady) {
                    cellMonitor3.speak("Voice on");
                }
                cellMonitor3.notifyChanged();
                return Unit.INSTANCE;
            case 4:
                MainActivity.showLockDialog(mainActivity);
                return Unit.INSTANCE;
            case 5:
                // The follow-up passed here is a kind-4 action, the same one that opens the lock
                // dialog.
                mainActivity.showLicenseDialog(new MenuAction2(4, mainActivity));
                return Unit.INSTANCE;
            case 6:
                CellMonitor cellMonitor4 = mainActivity.monitor;
                if (cellMonitor4 != null) {
                    // If the subscription query throws or returns null, list stays CollectionsKt.emptyList() and
                    // only "Default SIM" is offered.
                    List list = CollectionsKt.emptyList();
                    try {
                        List<SubscriptionInfo> activeSubscriptionInfoList = cellMonitor4.context.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
                        if (activeSubscriptionInfoList != null) {
                            // The list is sized to the number of subscriptions, one labelled pair
                            // per active SIM.
                            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(activeSubscriptionInfoList, 10));
                            for (SubscriptionInfo subscriptionInfo : activeSubscriptionInfoList) {
                                // The slot index starts at 0, so slot 0 is shown as "SIM 1: ".
                                String prefix = "SIM " + (subscriptionInfo.getSimSlotIndex() + 1) + ": ";
                                CharSequence carrierName = subscriptionInfo.getCarrierName();
                                // A missing carrier name becomes empty, so the label is just the
                                // prefix, for example "SIM 2: ".
                                if (carrierName == null) {
                                    carrierName = "";
                                }
                                arrayList.add(new Pair(Integer.valueOf(subscriptionInfo.getSubscriptionId()), prefix + ((Object) carrierName)));
                            }
                            list = arrayList;
                        }
                    } catch (Exception ignored) {
                    }
                    // labels and subIds are parallel lists whose position 0 is "Default SIM" with
                    // id -1. Example: SIMs with ids 3 and 5 give labels [Default SIM, SIM 1: A,
                    // SIM 2: B] and subIds [-1, 3, 5].
                    List labels = CollectionsKt.mutableListOf(new String[]{"Default SIM"});
                    List subIds = CollectionsKt.mutableListOf(new Integer[]{-1});
                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        Pair pair = (Pair) iterator.next();
                        int intValue = ((Number) pair.getFirst()).intValue();
                        labels.add((String) pair.getSecond());
                        subIds.add(Integer.valueOf(intValue));
                    }
                    CellMonitor cellMonitor5 = mainActivity.monitor;
                    if (cellMonitor5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mon");
                        throw null;
                    }
                    // Preselects the SIM currently used for measurement. If its id is no longer
                    // listed, indexOf returns -1 and the choice falls back to position 0, Default
                    // SIM.
                    int indexOf = subIds.indexOf(Integer.valueOf(cellMonitor5.simSubId));
                    if (indexOf < 0) {
                        indexOf = 0;
                    }
                    // ChoiceDialogListener is given subIds so that it can turn the tapped position
                    // back into a subscription id. Because of this, labels and subIds must stay in
                    // the same order.
                    new AlertDialog.Builder(mainActivity).setTitle("SIM used for measurement").setSingleChoiceItems((CharSequence[]) labels.toArray(new String[0]), indexOf, new ChoiceDialogListener(mainActivity, subIds, 0)).setNegativeButton(CellAnalysis2.arabicUi ? "إلغاء" : "Cancel", null).show();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                return Unit.INSTANCE;
            case 7:
                // startActivity throws when no activity handles the settings action. The catch
                // shows a short toast instead of crashing the menu.
                try {
                    mainActivity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                } catch (Exception e) {
                    Toast.makeText(mainActivity, "Cannot open the network settings", 0).show();
                }
                return Unit.INSTANCE;
            case 8:
                // The picker accepts any openable document of any MIME type. The result comes back
                // through the activity tagged with codeStart.
                Intent documentIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
                documentIntent.addCategory("android.intent.category.OPENABLE");
                documentIntent.setType("*/*");
                mainActivity.startActivityForResult(documentIntent, mainActivity.codeStart);
                return Unit.INSTANCE;
            case 9:
                // Tapping OK runs MenuClickListener kind 5. Dismissing the dialog any other way
                // runs nothing.
                new AlertDialog.Builder(mainActivity).setTitle("Add your towers").setMessage("1) In BrabeVik: open Map, choose satellite, zoom on the tower, then long-press its place. Type a name (and azimuths like 0/120/240 if you know them).\nLong-press an existing tower to delete it.\n\n2) Or in Google My Maps (mymaps.google.com): add one point per tower, name it (you can add \"PCI 287\", \"eNB 49785\", \"az 0/120/240\" in the name or description), then menu ⋮ > Export to KML/KMZ, and here: Import towers.").setPositiveButton("OK", new MenuClickListener(5, mainActivity)).show();
                return Unit.INSTANCE;
            case 10:
                CellMonitor cellMonitor6 = mainActivity.monitor;
                if (cellMonitor6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // The confirmation is offered only when discoveredCells has entries. The title repeats
                // the count read from a fresh monitor reference.
                if (cellMonitor6.discoveredCells.size() == 0) {
                    Toast.makeText(mainActivity, "No unknown cell yet: record a trip first", 1).show();
                } else {
                    AlertDialog.Builder message = new AlertDialog.Builder(mainActivity).setMessage("Cells you met while recording that are not in your sites file. Their position is where YOU measured them strongest, not the real tower. A copy of the new sites file is saved in Downloads/BrabeVik.");
                    CellMonitor cellMonitor7 = mainActivity.monitor;
                    if (cellMonitor7 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mon");
                        throw null;
                    }
                    // Tapping Add runs MenuClickListener kind 6, and Cancel does nothing.
                    message.setTitle("Add " + cellMonitor7.discoveredCells.size() + " unknown cells?").setPositiveButton("Add", new MenuClickListener(6, mainActivity)).setNegativeButton(CellAnalysis2.arabicUi ? "إلغاء" : "Cancel", null).show();
                }
                return Unit.INSTANCE;
            case 11:
                CellMonitor cellMonitor8 = mainActivity.monitor;
                if (cellMonitor8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // The total counts namelessFills entries plus the result of collectTopCells(). The
                // title below computes the same sum again rather than reusing size.
                int size = cellMonitor8.namelessFills.size() + cellMonitor8.collectTopCells().size();
                if (size == 0) {
                    Toast.makeText(mainActivity, CellAnalysis2.arabicUi ? "ما كاين والو للتعمير: سجّل (REC) وأنت تسوق حوالي البرج، في حدود ~10 كم، باش الـeNB يتطابق مع كود الموقع في اسمه." : "Nothing to fill yet: record (REC on) while driving around a tower, within ~10 km, so its eNB can be matched to the site code in its name.", 1).show();
                } else {
                    AlertDialog.Builder message2 = new AlertDialog.Builder(mainActivity).setMessage("Towers named with their site code (49707 ...): the PCI/CI measured while you drove is written on the sector that points to where you were (only when the phone's eNB equals the code in the name, with enough readings, and never over a PCI you already have). Other towers without PCI use the strongest cell measured near them. Name, position, azimuth and radius are never changed. A copy of the updated sites file is saved in Downloads/BrabeVik.");
                    CellMonitor cellMonitor9 = mainActivity.monitor;
                    if (cellMonitor9 != null) {
                        // Tapping Fill runs MenuClickListener kind 4.
                        message2.setTitle("Fill " + (cellMonitor9.namelessFills.size() + cellMonitor9.collectTopCells().size()) + " sites with PCI/CI/eNB?").setPositiveButton(CellAnalysis2.arabicUi ? "تعمير" : "Fill", new MenuClickListener(4, mainActivity)).setNegativeButton(CellAnalysis2.arabicUi ? "إلغاء" : "Cancel", null).show();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mon");
                        throw null;
                    }
                }
                return Unit.INSTANCE;
            case 12:
                CellMonitor cellMonitor10 = mainActivity.monitor;
                if (cellMonitor10 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // With no sites, exportPath stays null and showExportResult is called with null,
                // so the user still gets an outcome.
                if (!cellMonitor10.sites.isEmpty()) {
                    // The file name is "brabevik_sites_" + the current time in dateFormat2 + ".csv".
                    exportPath = cellMonitor10.buildExport(ViewUtilsKt.concatThree("brabevik_sites_", ViewUtilsKt.formatNow(cellMonitor10.dateFormat2), ".csv"), "text/csv", CellMonitor.toCsv(cellMonitor10.sites));
                }
                MainActivity.showExportResult(mainActivity, exportPath);
                return Unit.INSTANCE;
            case 13:
                mainActivity.getClass();
                new AlertDialog.Builder(mainActivity).setTitle("Tower sites CSV").setMessage("A text/CSV file with a header line (comma or semicolon). Column names:\n\nname, lat, lon, azimuth, beamwidth, pci, earfcn, ci, enb, cell\n\nRequired: lat, lon.\nazimuth = antenna direction in degrees from north (0-360); beamwidth default 65.\n\nThe serving cell is matched by (first that works): full cell id (ci), enb + cell, or pci (+ earfcn) choosing the nearest site to you.\n\nExample:\nname,lat,lon,azimuth,beamwidth,pci,earfcn\nBC_01_A,31.6100,-2.2200,30,65,287,38875\nBC_01_B,31.6100,-2.2200,150,65,288,38875").setPositiveButton(!CellAnalysis2.arabicUi ? "OK" : "حسناً", null).show();
                return Unit.INSTANCE;
            case 14:
                CellMonitor cellMonitor11 = mainActivity.monitor;
                if (cellMonitor11 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // A failed delete is ignored. The in-memory sites are cleared in any case, so the
                // app stops using them even if the file remains.
                try {
                    new File(cellMonitor11.context.getFilesDir(), "sites.csv").delete();
                } catch (Exception ignored) {
                }
                // sites, currentSite and siteKey are reset together so that no site matched
                // earlier remains selected.
                cellMonitor11.sites = CollectionsKt.emptyList();
                cellMonitor11.currentSite = null;
                cellMonitor11.siteKey = "";
                cellMonitor11.notifyChanged();
                Toast.makeText(mainActivity, CellAnalysis2.arabicUi ? "تمت إزالة مواقع الأبراج" : "Tower sites removed", 0).show();
                return Unit.INSTANCE;
            case 15:
                CellMonitor cellMonitor12 = mainActivity.monitor;
                if (cellMonitor12 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // The KML text from buildKml(false) is passed straight to showExportResult, which
                // reports the result.
                MainActivity.showExportResult(mainActivity, cellMonitor12.buildKml(false));
                return Unit.INSTANCE;
            case 16:
                CellMonitor cellMonitor13 = mainActivity.monitor;
                if (cellMonitor13 != null) {
                    String reportUrl = cellMonitor13.reportUrl;
                    String eventText = cellMonitor13.eventText;
                    // Recording blocks this action. Otherwise, if either reportUrl or eventText is
                    // missing, the user picks a file first, and the PDF service starts only when
                    // both are set.
                    if (cellMonitor13.countConflicts) {
                        Toast.makeText(mainActivity, "Stop the recording first", 0).show();
                    } else if (reportUrl == null || eventText == null) {
                        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                        intent.addCategory("android.intent.category.OPENABLE");
                        intent.setType("*/*");
                        intent.addFlags(65);
                        // The chosen file returns through attachRequestCode, where it is handled
                        // apart from the other pickers.
                        mainActivity.startActivityForResult(intent, mainActivity.attachRequestCode);
                    } else {
                        CellAnalysis2.startReportService(mainActivity, reportUrl, eventText);
                        Toast.makeText(mainActivity, "Creating the PDF...", 0).show();
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                return Unit.INSTANCE;
            case 17:
                MainActivity.showSpeedTestDialog(mainActivity);
                return Unit.INSTANCE;
            case 18:
                MainActivity.showLockDialog(mainActivity);
                return Unit.INSTANCE;
            case 19:
                // Each picker below differs only in its request code, which decides how the chosen
                // file is used when it comes back.
                mainActivity.openDocumentPicker(mainActivity.codeLogin);
                return Unit.INSTANCE;
            case 20:
                MainActivity.showSpeedTestDialog(mainActivity);
                return Unit.INSTANCE;
            case 21:
                // Kind 21 only refreshes the activity's views, with no dialog and no monitor
                // access.
                mainActivity.refreshViews();
                return Unit.INSTANCE;
            case 22:
                mainActivity.openDocumentPicker(mainActivity.cellRequestCode);
                return Unit.INSTANCE;
            case 23:
                mainActivity.getClass();
                // MenuClickListener 15 receives the tapped position, so the order of these three labels
                // decides which network is meant.
                new AlertDialog.Builder(mainActivity).setTitle("Survey (75 s, keep browsing). Which network now?").setItems((CharSequence[]) new String[]{"3G (WCDMA)", "2G (GSM)", "4G / other"}, new MenuClickListener(15, mainActivity)).setNegativeButton(CellAnalysis2.arabicUi ? "إلغاء" : "Cancel", null).show();
                return Unit.INSTANCE;
            case 24:
                mainActivity.getClass();
                // MenuClickListener 17 receives the tapped position. Inserting or reordering entries
                // changes which capture each position starts.
                new AlertDialog.Builder(mainActivity).setTitle("Raw capture 60 s. During it: turn airplane mode ON for 5 s then OFF. Network now?").setItems((CharSequence[]) new String[]{"3G (WCDMA)", "2G (GSM)", "3G other codes - part 1 (do first)", "3G other codes - part 2", "3G focused: RSCP candidates (best)", "VoLTE call quality (make a call during it)", "4G CQI + Rank (90 s: run a speed test / video during it)", "5G NR (90 s: be on 5G, run a speed test / video during it)"}, new MenuClickListener(17, mainActivity)).setNegativeButton(CellAnalysis2.arabicUi ? "إلغاء" : "Cancel", null).show();
                return Unit.INSTANCE;
            case 25:
                CellMonitor cellMonitor14 = mainActivity.monitor;
                if (cellMonitor14 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // The codeDelete picker opens only once sites are loaded. Otherwise a long toast
                // asks for the towers to be imported first.
                if (cellMonitor14.sites.isEmpty()) {
                    Toast.makeText(mainActivity, CellAnalysis2.arabicUi ? "استورد أبراجك أولاً (مع PCI)" : "Import your towers first (with PCIs)", 1).show();
                } else {
                    mainActivity.openDocumentPicker(mainActivity.codeDelete);
                }
                return Unit.INSTANCE;
            case 26:
                mainActivity.openDocumentPicker(mainActivity.barColor);
                return Unit.INSTANCE;
            case 27:
                mainActivity.openDocumentPicker(mainActivity.codeLocate);
                return Unit.INSTANCE;
            case 28:
                mainActivity.openDocumentPicker(mainActivity.accentColor);
                return Unit.INSTANCE;
            default:
                // Every kind not matched above, including 29 and up or negative values, opens the
                // picker for detailView.
                mainActivity.openDocumentPicker(mainActivity.detailView);
                return Unit.INSTANCE;
        }
    }
}
