/*
 * Runs one menu command of the main screen each time invoke() is called, and a number fixed at
 * construction chooses the command. The export commands read recorded samples, event marks and
 * sites from the activity's CellMonitor and turn them into KML, GeoJSON or CSV text. They pass
 * what buildExport returns to MainActivity.showExportResult, or pass null when there is nothing to
 * export. Other commands toggle monitor or overlay state, open dialogs and system document
 * pickers, or start share intents. Some commands don't act directly: they build a second
 * MenuAction for a related number and hand it to showLicenseDialog.
 */
package app.brabevik;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Implements Function0, so an instance can be passed wherever a no-argument Kotlin callback is
 * expected. One class serves every menu entry, and the constructor argument selects which one.
 */
public final class MenuAction extends Lambda implements Function0 {

    /**
     * Command number. Values 0 to 28 have their own branch; any other value, including a negative
     * one, falls to the default branch, which gates command 28 behind the license dialog.
     */
    public final int action;
    /**
     * The activity whose monitor, views, request codes and helper methods the branches use. It is
     * copied into a local at the start of each call.
     */
    public final MainActivity activity;

    /**
     * The 0 passed to the Lambda base is the arity, matching the no-argument invoke.
     */
    public MenuAction(int i, MainActivity mainActivity) {
        super(0);
        this.action = i;
        this.activity = mainActivity;
    }

    // Runs the menu command selected by the action number.
    @Override
    public final Object invoke() {
        // Every branch that completes returns Unit.INSTANCE. A branch that needs the monitor or the map
        // view and finds it null calls Intrinsics.throwUninitializedPropertyAccessException with the field name and then throws, so the command
        // does not run.
        int i = this.action;
        MainActivity mainActivity = this.activity;
        switch (i) {
            // Commands 0 and 1 differ only in the flag passed to buildKml. The monitor builds that
            // KML itself, and the result is shown as it comes back.
            case 0:
                CellMonitor cellMonitor = mainActivity.mon;
                if (cellMonitor != null) {
                    MainActivity.showExportResult(mainActivity, cellMonitor.buildKml(false));
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mon");
                throw null;
            case 1:
                CellMonitor cellMonitor2 = mainActivity.mon;
                if (cellMonitor2 != null) {
                    MainActivity.showExportResult(mainActivity, cellMonitor2.buildKml(true));
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mon");
                throw null;
            case 2:
                CellMonitor cellMonitor3 = mainActivity.mon;
                if (cellMonitor3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // Stays null when there are no placemarks, so showExportResult receives null and
                // no KML text is built.
                String kmlResult = null;
                if (!cellMonitor3.getPlacemarks().isEmpty()) {
                    // Event type, folder name and KML paddle icon colour.
                    List<Triple> eventTypes = CollectionsKt.listOf(new Triple[]{new Triple(0, "Handovers (intra-freq)", "blu"), new Triple(6, "Handovers (inter-freq)", "ltblu"), new Triple(7, "IRAT changes", "pink"), new Triple(1, "Ping-pong", "orange"), new Triple(2, "Outages", "red"), new Triple(5, "PCI conflicts", "ylw"), new Triple(3, "Notes and indoor points", "purple"), new Triple(4, "Speed tests", "grn")});
                    // The header is written first, then every Style, then the folders. Each
                    // styleUrl written below therefore names a Style already declared earlier in
                    // the document.
                    StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n");
                    kml.append("<name>BrabeVik events " + cellMonitor3.dateFormat.format(new Date()) + "</name>\n");
                    kml.append("<description>" + CellMonitor.stripMarkup("BrabeVik by Alex Example - © 2026 Alex Example. All rights reserved.") + "</description>\n");
                    // Writes one Style per colour code, which serves both as the style id and
                    // inside the paddle icon file name. For example, "red" gives the id red and
                    // the icon file red-circle.png.
                    for (Triple eventType : eventTypes) {
                        String style = (String) eventType.getThird();
                        kml.append("<Style id=\"" + style + "\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/paddle/" + style + "-circle.png</href></Icon></IconStyle></Style>\n");
                    }
                    // Folders follow the fixed order of the type list, not the order the marks
                    // were recorded. A mark whose type number is not one of the eight listed (0 to
                    // 7) is never written.
                    for (Triple eventType : eventTypes) {
                        int intValue = ((Number) eventType.getFirst()).intValue();
                        String folderName = (String) eventType.getSecond();
                        String style = (String) eventType.getThird();
                        Iterable iterable = cellMonitor3.getPlacemarks();
                        // Scans the whole placemark list once for each type, so eight passes are
                        // made in total.
                        ArrayList collection = new ArrayList();
                        for (Object obj : iterable) {
                            if (((MapMark) obj).type == intValue) {
                                collection.add(obj);
                            }
                        }
                        // A type with no marks gets no folder. The folder name carries the count,
                        // so three outage marks give "Outages (3)".
                        if (!collection.isEmpty()) {
                            kml.append("<Folder><name>" + CellMonitor.stripMarkup(folderName) + " (" + collection.size() + ")</name>\n");
                            Iterator it = collection.iterator();
                            while (it.hasNext()) {
                                MapMark mark = (MapMark) it.next();
                                // Text fields go through stripMarkup before they are placed inside
                                // the XML elements. The styleUrl points at the Style whose id is
                                // this type's colour code.
                                kml.append("<Placemark><name>" + CellMonitor.stripMarkup(mark.time + " " + mark.label) + "</name><styleUrl>#" + style + "</styleUrl>");
                                kml.append("<description>" + CellMonitor.stripMarkup(mark.title + "\n" + mark.detail) + "</description>");
                                // KML lists longitude first, then latitude, then altitude;
                                // altitude here is always 0.
                                kml.append("<Point><coordinates>" + mark.lon + "," + mark.lat + ",0</coordinates></Point></Placemark>\n");
                            }
                            kml.append("</Folder>\n");
                        }
                    }
                    kml.append("</Document></kml>\n");
                    // dateFormat2 stamps the file name, while dateFormat above stamps the document
                    // title.
                    String kmlFileName = "brabevik_events_" + cellMonitor3.dateFormat2.format(new Date()) + ".kml";
                    String kmlText = kml.toString();
                    // buildExport receives the file name, the KML MIME type and the complete text.
                    // Its return value is what gets shown to the user.
                    kmlResult = cellMonitor3.buildExport(kmlFileName, "application/vnd.google-earth.kml+xml", kmlText);
                }
                MainActivity.showExportResult(mainActivity, kmlResult);
                return Unit.INSTANCE;
            case 3:
                CellMonitor cellMonitor4 = mainActivity.mon;
                if (cellMonitor4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // Stays null only when there are no samples and no placemarks. Sites on their own
                // don't trigger an export.
                String jsonResult = null;
                if (!cellMonitor4.getCells().isEmpty() || !cellMonitor4.getPlacemarks().isEmpty()) {
                    // Builds a GeoJSON FeatureCollection with measurements first, then marks, then
                    // sites. Each feature gets a "kind" property so a reader can tell the three
                    // apart.
                    StringBuilder json = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[\n");
                    // No separator before the first feature.
                    boolean first = true;
                    for (TrackPoint sample : (List<TrackPoint>) cellMonitor4.getCells()) {
                        if (!first) {
                            json.append(",\n");
                        }
                        // A NaN altitude becomes JSON null. Any other altitude gets one decimal in
                        // Locale.US, so the separator is a point; for example, 12.345 becomes
                        // 12.3.
                        String altitude = Double.isNaN(sample.alt) ? "null" : String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(sample.alt)}, 1));
                        String time = CellMonitor.quote(cellMonitor4.dateFormat.format(new Date(sample.timeMs)));
                        // Integer.MAX_VALUE is treated as a missing reading and written as JSON
                        // null, not as the number 2147483647. The same rule applies to rsrq and
                        // sinr below.
                        String pci = sample.pci == Integer.MAX_VALUE ? "null" : String.valueOf(sample.pci);
                        String rsrp = sample.rsrp == Integer.MAX_VALUE ? "null" : String.valueOf(sample.rsrp);
                        String rsrq = sample.rsrq == Integer.MAX_VALUE ? "null" : String.valueOf(sample.rsrq);
                        String sinr = sample.sinr == Integer.MAX_VALUE ? "null" : String.valueOf(sample.sinr);
                        StringBuilder feature = new StringBuilder("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[");
                        // GeoJSON positions are longitude then latitude. Altitude is left out of
                        // the position and written as the alt_m property instead.
                        feature.append(sample.lon);
                        feature.append(",");
                        feature.append(sample.lat);
                        feature.append("]},\"properties\":{\"kind\":\"measurement\",\"time\":");
                        feature.append(time);
                        feature.append(",\"alt_m\":").append(altitude).append(",\"pci\":").append(pci);
                        feature.append(",\"rsrp\":").append(rsrp).append(",\"rsrq\":").append(rsrq);
                        json.append(feature.append(",\"sinr\":").append(sinr).append(",\"gen\":").append(sample.gen).append(",\"band\":").append(sample.band).append("}}").toString());
                        first = false;
                    }
                    for (MapMark mark : (List<MapMark>) cellMonitor4.getPlacemarks()) {
                        if (!first) {
                            json.append(",\n");
                        }
                        double lon = mark.lon;
                        // Whatever quote returns is inserted after its key as is, with no extra
                        // quotes added here; the same holds for the three fields below.
                        String time = CellMonitor.quote(mark.time);
                        String label = CellMonitor.quote(mark.label);
                        String title = CellMonitor.quote(mark.title);
                        String detail = CellMonitor.quote(mark.detail);
                        StringBuilder feature = new StringBuilder("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[");
                        feature.append(lon);
                        feature.append(",");
                        feature.append(mark.lat);
                        feature.append("]},\"properties\":{\"kind\":\"mark\",\"type\":");
                        feature.append(mark.type);
                        feature.append(",\"time\":");
                        feature.append(time);
                        feature.append(",\"label\":");
                        feature.append(label).append(",\"title\":").append(title).append(",\"detail\":");
                        json.append(feature.append(detail).append("}}").toString());
                        first = false;
                    }
                    // Exports only the first 3000 sites; take leaves a shorter list whole.
                    for (Site site : (List<Site>) CollectionsKt.take(cellMonitor4.sites, 3000)) {
                        if (!first) {
                            json.append(",\n");
                        }
                        // A NaN azimuth is written as null, while beamwidth is written unchanged.
                        String azimuth = Double.isNaN(site.azimuth) ? "null" : String.valueOf(site.azimuth);
                        String name = CellMonitor.quote(site.name);
                        json.append("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + site.lon + "," + site.lat + "]},\"properties\":{\"kind\":\"site\",\"name\":" + name + ",\"azimuth\":" + azimuth + ",\"beamwidth\":" + site.beamwidth + "}}");
                        first = false;
                    }
                    // Closes the features array and the object. Because of the first flag, a
                    // single feature gets no comma before or after it.
                    json.append("\n]}\n");
                    String jsonFileName = "brabevik_" + cellMonitor4.dateFormat2.format(new Date()) + ".json";
                    String jsonText = json.toString();
                    jsonResult = cellMonitor4.buildExport(jsonFileName, "application/json", jsonText);
                }
                MainActivity.showExportResult(mainActivity, jsonResult);
                return Unit.INSTANCE;
            case 4:
                CellMonitor cellMonitor5 = mainActivity.mon;
                if (cellMonitor5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                String csvResult = null;
                // The CSV needs samples only; marks and sites are not part of it.
                if (!cellMonitor5.getCells().isEmpty()) {
                    // The header names ten columns, in the same order as the appends for each row
                    // below.
                    StringBuilder csv = new StringBuilder("time,lat,lon,alt_m,pci,rsrp,rsrq,sinr,gen,band\n");
                    Iterator samples = cellMonitor5.getCells().iterator();
                    while (samples.hasNext()) {
                        TrackPoint sample = (TrackPoint) samples.next();
                        csv.append(cellMonitor5.dateFormat.format(new Date(sample.timeMs)));
                        csv.append(',');
                        // Locale.US keeps a point as the decimal separator; a comma would split
                        // one number across two CSV columns. Latitude and longitude get six
                        // decimals, so 59.9138689 becomes 59.913869.
                        Locale locale = Locale.US;
                        csv.append(String.format(locale, "%.6f", Arrays.copyOf(new Object[]{sample.lat}, 1)));
                        csv.append(',');
                        csv.append(String.format(locale, "%.6f", Arrays.copyOf(new Object[]{sample.lon}, 1)));
                        csv.append(',');
                        double altitude = sample.alt;
                        // A NaN altitude leaves the field empty but keeps its comma, so every row
                        // still has ten columns.
                        csv.append(Double.isNaN(altitude) ? "" : String.format(locale, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(altitude)}, 1)));
                        csv.append(',');
                        // The four radio values are written through intToText, while gen and band
                        // are appended as they are.
                        csv.append(CellMonitor.intToText(sample.pci));
                        csv.append(',');
                        csv.append(CellMonitor.intToText(sample.rsrp));
                        csv.append(',');
                        csv.append(CellMonitor.intToText(sample.rsrq));
                        csv.append(',');
                        csv.append(CellMonitor.intToText(sample.sinr));
                        csv.append(',');
                        csv.append(sample.gen);
                        csv.append(',');
                        csv.append(sample.band);
                        csv.append('\n');
                    }
                    String csvFileName = "brabevik_track_" + cellMonitor5.dateFormat2.format(new Date()) + ".csv";
                    String csvText = csv.toString();
                    csvResult = cellMonitor5.buildExport(csvFileName, "text/csv", csvText);
                }
                MainActivity.showExportResult(mainActivity, csvResult);
                return Unit.INSTANCE;
            case 5:
                // Opens the document picker with codeRefresh as the request code, so the returned
                // result can be matched to this command.
                mainActivity.openDocumentPicker(mainActivity.codeRefresh);
                return Unit.INSTANCE;
            case 6:
                // Commands 6 and 10 use the same file picker helper and differ only in the request
                // code.
                MainActivity.openFilePicker(mainActivity.batchRequestCode, mainActivity);
                return Unit.INSTANCE;
            case 7:
                int initialState = MainActivity.INITIAL_STATE;
                // The listener is given this EditText, so the name typed in the field is available
                // when Save is pressed.
                EditText editText = new EditText(mainActivity);
                editText.setHint(CellAnalysis2.pickLocalized("Layout name, e.g. \"Drive test\"", "اسم التخطيط، مثلاً \"Drive test\""));
                // Converts 16 dp to pixels with the screen density. At density 2.0 that gives 32
                // px on the left and right, 16 px on top and none at the bottom.
                int padding = (int) (16 * mainActivity.getResources().getDisplayMetrics().density);
                editText.setPadding(padding, padding / 2, padding, 0);
                // Every text goes through pickLocalized to choose English or Arabic. Cancel has no
                // listener, so it only closes the dialog.
                new AlertDialog.Builder(mainActivity).setTitle(CellAnalysis2.pickLocalized("Save current screen layout", "حفظ تخطيط الشاشة الحالي")).setMessage(CellAnalysis2.pickLocalized("Remembers which screen is open, the map base and overlays (heatmap, sector reach, interference, analysis layer) and the RSRP/SINR chart curves.", "يتذكّر الشاشة المفتوحة، أساس الخريطة والطبقات (حرارية، مدى القطاعات، تشويش، طبقة التحليل) ومنحنيات RSRP/SINR.")).setView(editText).setPositiveButton(CellAnalysis2.pickLocalized("Save", "حفظ"), new DialogActionListener2(editText, mainActivity, 1)).setNegativeButton(CellAnalysis2.pickLocalized("Cancel", "إلغاء"), null).show();
                return Unit.INSTANCE;
            case 8:
                int initialState2 = MainActivity.INITIAL_STATE;
                // The names are read once, and the same list supplies both the dialog items and
                // ChoiceDialogListener. A tapped position therefore indexes the same name.
                List<String> workspaceNames = mainActivity.getWorkspaceNames();
                // When no layouts are saved, a long toast appears instead of the dialog.
                if (workspaceNames.isEmpty()) {
                    Toast.makeText(mainActivity, CellAnalysis2.arabicUi ? "لا توجد تخطيطات محفوظة بعد — استعمل \"حفظ تخطيط الشاشة\" أولاً." : "No saved layouts yet - use \"Save current screen layout\" first.", 1).show();
                } else {
                    // The neutral button hands off to MenuClickListener with code 3.
                    new AlertDialog.Builder(mainActivity).setTitle(CellAnalysis2.arabicUi ? "تحميل مساحة عمل" : "Load a workspace").setItems((CharSequence[]) workspaceNames.toArray(new String[0]), new ChoiceDialogListener(mainActivity, workspaceNames, 1)).setNeutralButton(CellAnalysis2.arabicUi ? "حذف واحد..." : "Delete one...", new MenuClickListener(3, mainActivity)).setNegativeButton(CellAnalysis2.arabicUi ? "إلغاء" : "Cancel", null).show();
                }
                return Unit.INSTANCE;
            case 9:
                CellMonitor cellMonitor6 = mainActivity.mon;
                if (cellMonitor6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // XOR with true flips the flag on each call. notifyChanged then runs so the change
                // is announced.
                cellMonitor6.gpsReady ^= true;
                cellMonitor6.notifyChanged();
                return Unit.INSTANCE;
            case 10:
                MainActivity.openFilePicker(mainActivity.codeExport, mainActivity);
                return Unit.INSTANCE;
            case 11:
                CellMonitor cellMonitor7 = mainActivity.mon;
                if (cellMonitor7 != null) {
                    // The history is cleared before buildGrid runs, so the grid is rebuilt from an
                    // empty history.
                    cellMonitor7.cellHistory.clear();
                    cellMonitor7.buildGrid();
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mon");
                throw null;
            case 12:
                CellMonitor cellMonitor8 = mainActivity.mon;
                if (cellMonitor8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // enabled4 decides the direction. When it is false, analysis runs, scanning is
                // switched on and tab 1 is selected; when it is true, scanning is only switched
                // off.
                if (!cellMonitor8.enabled4) {
                    cellMonitor8.analyze();
                    // After analyze, the monitor field is read again and checked for null again.
                    CellMonitor cellMonitor9 = mainActivity.mon;
                    if (cellMonitor9 != null) {
                        cellMonitor9.setScanning(true);
                        mainActivity.selectTab(1);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mon");
                        throw null;
                    }
                } else {
                    cellMonitor8.setScanning(false);
                }
                return Unit.INSTANCE;
            case 13:
                CellMonitor cellMonitor10 = mainActivity.mon;
                if (cellMonitor10 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // Follows the same pattern as command 12. When autoPing is false, filtering is
                // switched on, tab 1 is shown and counts are reported; when it is true, filtering
                // is only switched off.
                if (!cellMonitor10.autoPing) {
                    cellMonitor10.setFiltering(true);
                    mainActivity.selectTab(1);
                    CellMonitor cellMonitor11 = mainActivity.mon;
                    if (cellMonitor11 != null) {
                        // The number of cached cells is reported as the count of interference
                        // spots.
                        int size = cellMonitor11.cachedCells.size();
                        CellMonitor cellMonitor12 = mainActivity.mon;
                        if (cellMonitor12 != null) {
                            // The sector count is the sum of tower counts over the cached sites.
                            // For example, two sites with 3 and 2 towers give 5.
                            Iterator it4 = cellMonitor12.cachedSites.iterator();
                            int sectorCount = 0;
                            while (it4.hasNext()) {
                                sectorCount += ((CellSpec) it4.next()).towers.size();
                            }
                            String message;
                            // When both counts are zero, the toast explains what data is needed
                            // instead of showing the counts.
                            if (size == 0 && sectorCount == 0) {
                                if (CellAnalysis2.arabicUi) {
                                    message = "لا شيء للرسم بعد: سجّل مساراً، وأعطِ أبراجك azimuth وPCI";
                                } else {
                                    message = "Nothing to draw yet: record a track, and give your towers an azimuth and a PCI";
                                }
                            } else {
                                String englishMessage = size + " interference spots, " + sectorCount + " sectors checked (turn off from the menu)";
                                // The Arabic text is always built and is then replaced by the
                                // English text when CellAnalysis2.arabicUi is false.
                                message = size + " نقطة تشويش، " + sectorCount + " قطاع مفحوص (أطفئه من القائمة)";
                                if (!CellAnalysis2.arabicUi) {
                                    message = englishMessage;
                                }
                            }
                            // A duration of 1 is Toast.LENGTH_LONG.
                            Toast.makeText(mainActivity, message, 1).show();
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mon");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mon");
                        throw null;
                    }
                } else {
                    cellMonitor10.setFiltering(false);
                }
                return Unit.INSTANCE;
            case 14:
                int initialState3 = MainActivity.INITIAL_STATE;
                mainActivity.showMoreOptions();
                return Unit.INSTANCE;
            case 15:
                List rects = OverlayData.rects;
                // Toggles the report overlay. Turning it on is refused, with a toast, while
                // OverlayData has neither rects nor sites. The map is redrawn in every case,
                // including the refused one.
                if (OverlayData.loaded) {
                    OverlayData.loaded = false;
                } else if (OverlayData.rects.isEmpty() && OverlayData.sites.isEmpty()) {
                    Toast.makeText(mainActivity, CellAnalysis2.arabicUi ? "شغّل قبل/بعد أو كاشف المشاكل أولاً" : "Run Before/after or Problem finder first", 1).show();
                } else {
                    OverlayData.loaded = true;
                }
                // The map view is redrawn even when turning the overlay on was refused.
                View mapView = mainActivity.mapView;
                if (mapView != null) {
                    mapView.invalidate();
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mapView");
                throw null;
            case 16:
                int initialState4 = MainActivity.INITIAL_STATE;
                // A standard Storage Access Framework picker for any openable file of any MIME
                // type. codeOpen identifies the result when it returns.
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("*/*");
                mainActivity.startActivityForResult(intent, mainActivity.codeOpen);
                return Unit.INSTANCE;
            case 17:
                CellMonitor cellMonitor13 = mainActivity.mon;
                if (cellMonitor13 != null) {
                    cellMonitor13.tickResults = CollectionsKt.emptyList();
                    cellMonitor13.notifyChanged();
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mon");
                throw null;
            case 18:
                int initialState5 = MainActivity.INITIAL_STATE;
                mainActivity.showToolsMenu();
                return Unit.INSTANCE;
            case 19:
                int initialState6 = MainActivity.INITIAL_STATE;
                mainActivity.showSettingsMenu();
                return Unit.INSTANCE;
            case 20:
                int initialState7 = MainActivity.INITIAL_STATE;
                // The same picker as command 16, but its result returns under the azimuthCount
                // request code.
                Intent intent2 = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent2.addCategory("android.intent.category.OPENABLE");
                intent2.setType("*/*");
                mainActivity.startActivityForResult(intent2, mainActivity.azimuthCount);
                return Unit.INSTANCE;
            case 21:
                // Command 21 does not open the picker itself; it builds command 20 and passes it
                // to showLicenseDialog. Commands 23, 25, 27 and the default branch do the same for
                // 22, 24, 26 and 28.
                MenuAction pickAzimuthFile = new MenuAction(20, mainActivity);
                int initialState8 = MainActivity.INITIAL_STATE;
                mainActivity.showLicenseDialog(pickAzimuthFile);
                return Unit.INSTANCE;
            case 22:
                int initialState9 = MainActivity.INITIAL_STATE;
                Intent intent3 = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent3.addCategory("android.intent.category.OPENABLE");
                intent3.setType("*/*");
                // 65 combines FLAG_GRANT_READ_URI_PERMISSION (1) with
                // FLAG_GRANT_PERSISTABLE_URI_PERMISSION (64).
                intent3.addFlags(65);
                mainActivity.startActivityForResult(intent3, mainActivity.attachRequestCode);
                return Unit.INSTANCE;
            case 23:
                MenuAction pickAttachment = new MenuAction(22, mainActivity);
                int initialState10 = MainActivity.INITIAL_STATE;
                mainActivity.showLicenseDialog(pickAttachment);
                return Unit.INSTANCE;
            case 24:
                // Commands 24 and 26 differ only in the flag passed to sharePdf.
                MainActivity.sharePdf(mainActivity, false);
                return Unit.INSTANCE;
            case 25:
                MenuAction sharePdf = new MenuAction(24, mainActivity);
                int initialState11 = MainActivity.INITIAL_STATE;
                mainActivity.showLicenseDialog(sharePdf);
                return Unit.INSTANCE;
            case 26:
                MainActivity.sharePdf(mainActivity, true);
                return Unit.INSTANCE;
            case 27:
                MenuAction sharePdf2 = new MenuAction(26, mainActivity);
                int initialState12 = MainActivity.INITIAL_STATE;
                mainActivity.showLicenseDialog(sharePdf2);
                return Unit.INSTANCE;
            case 28:
                CellMonitor cellMonitor14 = mainActivity.mon;
                if (cellMonitor14 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                Uri uri = cellMonitor14.uri;
                // When the monitor's uri is null, a long toast asks for a recording first, and no
                // intent is sent.
                if (uri == null) {
                    Toast.makeText(mainActivity, "Record a trip first (START REC ... STOP REC)", 1).show();
                } else {
                    // Shares the CSV file as EXTRA_STREAM, with an analysis prompt as EXTRA_TEXT.
                    Intent intent4 = new Intent("android.intent.action.SEND");
                    intent4.setType("text/csv");
                    intent4.putExtra("android.intent.extra.STREAM", uri);
                    // The prompt text is always Arabic, whatever CellAnalysis2.arabicUi says.
                    intent4.putExtra("android.intent.extra.TEXT", "حلل سجل قياسات شبكة LTE/NR (ملف CSV من تطبيق BrabeVik). أعطني ملخص جودة RSRP وRSRQ وSINR، وتغيّرات PCI وظاهرة Ping-pong، وأضعف المواقع والانقطاعات، وتوصيات تحسين (Hysteresis وTime-to-Trigger وA3 offset وزوايا الهوائي) كفرضيات تحتاج تحققا.");
                    // 1 is FLAG_GRANT_READ_URI_PERMISSION, so the receiving app may read the
                    // shared uri.
                    intent4.addFlags(1);
                    // createChooser asks the user to pick the target app each time.
                    mainActivity.startActivity(Intent.createChooser(intent4, "Send recording to an AI app"));
                }
                return Unit.INSTANCE;
            default:
                // Reached by any number that matches no case, such as 29 or above, or a negative
                // value.
                MenuAction shareRecording = new MenuAction(28, mainActivity);
                int initialState13 = MainActivity.INITIAL_STATE;
                mainActivity.showLicenseDialog(shareRecording);
                return Unit.INSTANCE;
        }
    }
}
