/*
 * Handles the confirm button of four dialogs, and kind picks which one. Kind 0 stores a test-call
 * number and hold time, switches to tab 4 and starts a dial test on a new thread unless
 * CellAnalysis2.isBusy is already set. Kind 1 turns edited sector rows into sites for one tower
 * and saves them to activity.mon in place of that tower's old sites, then redraws the map. Kind 2
 * reads the AI provider, language and coordinates options from the "brabevik" preferences and
 * starts a worker to answer a question about a report. Any other kind removes the stored API key
 * of the provider chosen in a spinner.
 */
package app.brabevik;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import java.util.ArrayList;
import java.util.List;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * One listener serves four dialogs. kind picks the action, and input, values and extra hold
 * different types for each kind. Callers of the general constructor must pass what the matching
 * branch casts to. Kind 2 takes an EditText, a DriveTestReport and a name. Any kind other than 0,
 * 1 or 2 takes an ActivityHost, a provider list and a Spinner.
 */
public final class DialogClickHandler2 implements DialogInterface.OnClickListener {
    /**
     * Chooses the branch in onClick. The two typed constructors fix it at 0 and 1, while the
     * general constructor accepts any value without checking that the three objects match the
     * casts in that branch.
     */
    public final int kind;
    public final Object extra;
    public final Object input;
    public final MainActivity activity;
    public final Object values;

    /**
     * Kind 0: the number box, the hold-seconds box and the preferences that the entered values are
     * written to.
     */
    public DialogClickHandler2(EditText numberInput, EditText holdInput, MainActivity mainActivity, SharedPreferences sharedPreferences) {
        this.kind = 0;
        this.input = numberInput;
        this.values = holdInput;
        this.activity = mainActivity;
        this.extra = sharedPreferences;
    }

    /**
     * Kind 1: rows holds EditFieldSet entries in sector order, site is the tower being edited, and
     * heightBox holds its antenna height.
     */
    public DialogClickHandler2(ArrayList rows, MainActivity mainActivity, Site site, EditText heightBox) {
        this.kind = 1;
        this.values = rows;
        this.activity = mainActivity;
        this.extra = site;
        this.input = heightBox;
    }

    public DialogClickHandler2(Object input, MainActivity mainActivity, Object values, Object extra, int kind) {
        this.kind = kind;
        this.input = input;
        this.activity = mainActivity;
        this.values = values;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                // start a test call with the entered number and hold time
                EditText numberInput = (EditText) this.input;
                EditText holdInput = (EditText) this.values;
                MainActivity mainActivity = this.activity;
                SharedPreferences sharedPreferences = (SharedPreferences) this.extra;
                int i2 = MainActivity.INITIAL_STATE;
                String number = StringsKt.trim(numberInput.getText().toString()).toString();
                Integer holdOrNull = StringsKt.toIntOrNull(holdInput.getText().toString());
                // A hold that does not parse as an integer falls back to 30, so "" or "abc" gives
                // 30. A negative entry such as "-5" is kept as it is.
                int hold = holdOrNull != null ? holdOrNull.intValue() : 30;
                // A number that is blank after trimming shows a toast and stops, so nothing is
                // saved and no test starts.
                if (number.length() == 0) {
                    Toast.makeText(mainActivity, "Enter a phone number.", 1).show();
                    break;
                } else {
                    // The values are stored before the busy check, so they persist even when the
                    // test is then refused.
                    sharedPreferences.edit().putString("test_call_number", number).putInt("test_call_hold", hold).apply();
                    mainActivity.selectTab(4);
                    CellMonitor cellMonitor = mainActivity.mon;
                    // If the monitor has not been set yet, this throws
                    // UninitializedPropertyAccessException instead of starting a test.
                    if (cellMonitor == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mon");
                        throw null;
                    }
                    MessageHandler handler = new MessageHandler(0, mainActivity);
                    MessageHandler notifier = new MessageHandler(1, mainActivity);
                    // A static flag allows only one test at a time. It is set before the thread
                    // starts, and this branch never clears it.
                    if (CellAnalysis2.isBusy) {
                        notifier.invoke("A test is already running.");
                        break;
                    } else {
                        CellAnalysis2.isBusy = true;
                        DialTestRunnable dialTestRunnable = new DialTestRunnable(number, hold, cellMonitor, handler, notifier);
                        new Thread(dialTestRunnable).start();
                        break;
                    }
                }
            case 1:
                // replace the sectors of the selected site with the edited rows
                int i3 = MainActivity.INITIAL_STATE;
                Iterable rows = (List) this.values;
                MainActivity mainActivity2 = this.activity;
                EditText heightBox = (EditText) this.input;
                // Each row gives one Triple of (angle, width, range), in row order, so index i
                // here matches index i in rowIds below.
                ArrayList sectors = new ArrayList(CollectionsKt.collectionSizeOrDefault(rows, 10));
                for (EditFieldSet row : (Iterable<EditFieldSet>) rows) {
                    String angleText = StringsKt.trim(row.nameField.getText().toString()).toString();
                    // A blank or unparsable angle stays NaN, and NaN passes through the wrapping
                    // below unchanged.
                    double angle = Double.NaN;
                    if (angleText.length() != 0) {
                        Double parsedAngle = StringsKt.toDoubleOrNull(angleText);
                        if (parsedAngle != null) {
                            angle = parsedAngle;
                        }
                    }
                    Double widthOrNull = StringsKt.toDoubleOrNull(StringsKt.trim(row.hostField.getText().toString()).toString());
                    double width;
                    if (widthOrNull != null) {
                        // A width that is missing, unparsable or not above zero becomes 65. For
                        // example, "0" gives 65 and "90" gives 90.
                        Double positiveWidth = widthOrNull.doubleValue() > 0.0d ? widthOrNull : null;
                        width = positiveWidth != null ? positiveWidth.doubleValue() : 65.0d;
                    } else {
                        width = 65.0d;
                    }
                    Double rangeOrNull = StringsKt.toDoubleOrNull(StringsKt.trim(row.portField.getText().toString()).toString());
                    double range;
                    if (rangeOrNull != null) {
                        Double positiveRange = rangeOrNull.doubleValue() > 0.0d ? rangeOrNull : null;
                        // Range follows the same rule as width, with a default of 250.
                        range = positiveRange != null ? positiveRange.doubleValue() : 250.0d;
                    } else {
                        range = 250.0d;
                    }
                    // angle is wrapped into [0, 360)
                    sectors.add(new Triple(Double.valueOf(angle % 360.0d != 0.0d && Math.signum(angle % 360.0d) != Math.signum(360.0d) ? (angle % 360.0d) + 360.0d : angle % 360.0d), Double.valueOf(width), Double.valueOf(range)));
                }
                CellMonitor cellMonitor2 = mainActivity2.mon;
                if (cellMonitor2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // A comma is turned into a dot so that "12,5" parses as 12.5. An empty, unparsable
                // or non-positive height becomes null, and a positive one is clamped to 1..300, so
                // 0.5 gives 1 and 500 gives 300.
                Double heightOrNull = StringsKt.toDoubleOrNull(StringsKt.replace(StringsKt.trim(heightBox.getText().toString()).toString(), ',', '.', false));
                Double positiveHeight = heightOrNull != null ? heightOrNull.doubleValue() <= 0.0d ? null : heightOrNull : null;
                Double height = positiveHeight != null ? Double.valueOf(RangesKt.coerceIn(positiveHeight.doubleValue(), 1.0d, 300.0d)) : null;
                ArrayList rowIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(rows, 10));
                for (EditFieldSet row : (Iterable<EditFieldSet>) rows) {
                    rowIds.add(row.rowId);
                }
                Site tower = (Site) this.extra;
                // uniqueCells is indexed by each row's rowId, which links a row to the existing
                // cell it was created from.
                ArrayList uniqueCells = cellMonitor2.uniqueCells(tower);
                Iterable sameSites = cellMonitor2.findSameSites(tower);
                Iterable sites = cellMonitor2.sites;
                ArrayList otherSites = new ArrayList();
                for (Object obj : sites) {
                    Site existing = (Site) obj;
                    // A site is kept only if its name, latitude or longitude differs from the
                    // tower's. Every site matching all three is dropped and replaced by newSites.
                    if (!Intrinsics.areEqual(existing.name, tower.name) || existing.lat != tower.lat || existing.lon != tower.lon) {
                        otherSites.add(obj);
                    }
                }
                ArrayList newSites = new ArrayList();
                int i4 = 0;
                // i4 is the zero-based row index and i5 its one-based sector number.
                for (Object sectorObj : sectors) {
                    int i5 = i4 + 1;
                    if (i4 < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    Triple sector = (Triple) sectorObj;
                    // Clamping happens here rather than at parse time: width goes to 10..360 and
                    // range to 1..20000, so a width of 5 becomes 10 and a range of 50000 becomes
                    // 20000.
                    double sectorWidth = RangesKt.coerceIn(((Number) sector.getSecond()).doubleValue(), 10.0d, 360.0d);
                    double sectorRange = RangesKt.coerceIn(((Number) sector.getThird()).doubleValue(), 1.0d, 20000.0d);
                    // A missing rowId, or one outside uniqueCells, sends the row down the new-site
                    // branch.
                    Integer rowId = (Integer) CollectionsKt.getOrNull(rowIds, i4);
                    Site site = rowId != null ? (Site) CollectionsKt.getOrNull(uniqueCells, rowId.intValue()) : null;
                    Object sectorAngle = sector.getFirst();
                    // For an existing cell, each entry of sameSites that sameCell matches is
                    // copied with the new angle, width, range and height. One row can therefore
                    // produce several sites, or none if nothing matches.
                    if (site != null) {
                        ArrayList matching = new ArrayList();
                        for (Object candidate : sameSites) {
                            if (CellMonitor.sameCell((Site) candidate, site)) {
                                matching.add(candidate);
                            }
                        }
                        for (Site match : (ArrayList<Site>) matching) {
                            newSites.add(Site.copy(match, ((Number) sectorAngle).doubleValue(), sectorWidth, null, null, null, null, null, sectorRange, height, 999));
                        }
                    } else {
                        // A new row becomes a site at the tower's name and coordinates. It gets
                        // its one-based row position as a sector number only when the tower has an
                        // enb, and null otherwise.
                        double angleValue = ((Number) sectorAngle).doubleValue();
                        Integer enb = tower.enb;
                        Integer sectorNumber = enb != null ? Integer.valueOf(i5) : null;
                        newSites.add(new Site(tower.name, tower.lat, tower.lon, angleValue, sectorWidth, null, null, null, enb, sectorNumber, sectorRange, height));
                    }
                    i4 = i5;
                }
                // The whole list is saved at once, with the untouched sites first and the rebuilt
                // ones after them.
                cellMonitor2.saveSites(CollectionsKt.plus(otherSites, newSites));
                View view = mainActivity2.mapView;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mapView");
                    throw null;
                }
                // Forces the map to redraw with the saved sectors.
                view.invalidate();
                break;
            case 2:
                // ask the configured AI provider about the report
                int i6 = MainActivity.INITIAL_STATE;
                EditText questionInput = (EditText) this.input;
                MainActivity mainActivity3 = this.activity;
                DriveTestReport driveTestReport = (DriveTestReport) this.values;
                String name = (String) this.extra;
                String question = StringsKt.trim(questionInput.getText().toString()).toString();
                // A question that is blank after trimming only shows a toast.
                if (question.length() != 0) {
                    SharedPreferences sharedPreferences2 = mainActivity3.getSharedPreferences("brabevik", 0);
                    String provider = "gemini";
                    // The provider defaults to "gemini". For the toast label, "openai" shows
                    // OpenAI, "claude" shows Claude and any other value shows Gemini.
                    String storedProvider = sharedPreferences2.getString("ai_provider", "gemini");
                    if (storedProvider != null) {
                        provider = storedProvider;
                    }
                    Toast.makeText(mainActivity3, "Asking ".concat(provider.equals("openai") ? "OpenAI" : provider.equals("claude") ? "Claude" : "Gemini") + "…", 0).show();
                    SharedPreferences sharedPreferences3 = mainActivity3.getSharedPreferences("brabevik", 0);
                    // The language defaults to "ar", and coordinates stay off unless "ai_coords"
                    // is true.
                    String storedLang = sharedPreferences3.getString("ai_lang", "ar");
                    String lang = storedLang == null ? "ar" : storedLang;
                    boolean withCoords = sharedPreferences3.getBoolean("ai_coords", false);
                    // AiAnswerTask carries the report, question and options, and the ModemCallback
                    // is built with the report name given as extra.
                    mainActivity3.startWorker(new AiAnswerTask(driveTestReport, question, lang, withCoords, mainActivity3), new ModemCallback(mainActivity3, name, 0));
                    break;
                } else {
                    Toast.makeText(mainActivity3, "Type a question.", 0).show();
                    break;
                }
            default:
                // remove the stored API key of the selected provider
                int i7 = MainActivity.INITIAL_STATE;
                ActivityHost resultPresenter = (ActivityHost) this.input;
                MainActivity mainActivity4 = this.activity;
                List<String> providers = (List) this.values;
                AdapterView spinner = (Spinner) this.extra;
                // The spinner position is clamped into the list's bounds, so -1 (no selection)
                // picks the first provider.
                String selectedProvider = providers.get(RangesKt.coerceIn(spinner.getSelectedItemPosition(), 0, providers.size() - 1));
                // An empty string is stored as the key for that provider.
                resultPresenter.saveApiKey("", selectedProvider);
                // AI is switched off only when the removed key belongs to the provider currently
                // in use.
                if (selectedProvider.equals(resultPresenter.provider())) {
                    resultPresenter.setAiEnabled(false);
                }
                Toast.makeText(mainActivity4, "API key removed for this provider", 0).show();
                break;
        }
    }
}
