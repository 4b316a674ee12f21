/*
 * Handles a positive-button click on a MainActivity dialog that holds one EditText, with mode
 * picking what is done with the typed text. Mode 0 checks an unlock code. When it matches, mode 0
 * opens a second dialog whose Save button is another instance of this class in mode 2, and mode 2
 * stores the license server address. Mode 1 saves the current screen and layer settings as a named
 * layout in "brabevik_workspaces", mode 3 passes the text to the cell monitor, and any other mode
 * starts a background check of a code. All branches run inside one catch that rethrows whatever
 * they throw.
 */
package app.brabevik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.example.brabevik.MainActivity;


import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// Dialog click handler for MainActivity; the mode selects which action runs.
public final class DialogActionListener2 implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * The field whose text is read when the button is clicked: the code field in mode 0, and in
     * mode 2 the address field that mode 0 creates.
     */
    public final EditText input;
    public final MainActivity activity;

    public DialogActionListener2(MainActivity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    /**
     * Sets the same fields as the other constructor, with the first two parameters swapped; mode 0
     * builds its mode 2 listener through the other order.
     */
    public DialogActionListener2(EditText input, MainActivity activity, int mode) {
        this.mode = mode;
        this.input = input;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            switch (mode) {
                case 0: {
                    EditText code = this.input;
                    MainActivity self = this.activity;
                    int i = MainActivity.INITIAL_STATE;
                    Intrinsics.checkNotNullParameter(code, "$code");
                    Intrinsics.checkNotNullParameter(self, "this$0");
                    // Compared exactly as typed, without trimming, so leading or trailing spaces
                    // make the match fail.
                    String entered = code.getText().toString();
                    String key = self.unlockKey;
                    Intrinsics.checkNotNullParameter(key, "<this>");
                    // The expected code is the key written backwards.
                    StringBuilder reversed = new StringBuilder((CharSequence) key).reverse();
                    Intrinsics.checkNotNullExpressionValue(reversed, "reverse(...)");
                    if (Intrinsics.areEqual(entered, reversed.toString())) {
                        // Correct code: let the user change the license server URL.
                        EditText base = new EditText(self);
                        base.setHint("https://REGION-PROJECT.cloudfunctions.net/licenseApi");
                        // Mode 0 pre-fills the field from the "brabevik"/"license_base_url" entry,
                        // and mode 2 writes that same entry.
                        String saved = self.getSharedPreferences("brabevik", 0).getString("license_base_url", "");
                        if (saved == null) saved = "";
                        // An empty or whitespace-only saved value shows the built-in default in
                        // the field; any other value is shown trimmed.
                        base.setText(StringsKt.isBlank(StringsKt.trim(saved).toString())
                                ? "https://license-server.example"
                                : StringsKt.trim(saved).toString());
                        // The Save button gets a new mode 2 listener bound to the new field, so
                        // the address field is saved, not the code field.
                        new AlertDialog.Builder(self).setTitle(CellAnalysis2.arabicUi ? "رابط خادم الترخيص" : "License server URL").setMessage(CellAnalysis2.arabicUi ? "مضبوط على خادم الترخيص افتراضياً. غيّره فقط للانتقال إلى خادم آخر؛ اتركه فارغاً للعودة للافتراضي." : "Already set to the license server by default. Change this only to switch to a different server; leave empty to go back to that default.").setView(base).setPositiveButton(CellAnalysis2.arabicUi ? "حفظ" : "Save", new DialogActionListener2(self, base, 2)).setNegativeButton(CellAnalysis2.arabicUi ? "إلغاء" : "Cancel", null).show();
                        return;
                    }
                    // A wrong code only shows a short toast; nothing is stored.
                    Toast.makeText(self, CellAnalysis2.arabicUi ? "رمز خاطئ." : "Wrong code.", 0).show();
                    return;
                }
                case 1: {
                    EditText input = this.input;
                    MainActivity this$0 = this.activity;
                    int i2 = MainActivity.INITIAL_STATE;
                    Intrinsics.checkNotNullParameter(input, "$input");
                    Intrinsics.checkNotNullParameter(this$0, "this$0");
                    // The name is the key in "brabevik_workspaces". Saving under an existing name
                    // replaces that layout.
                    String name = StringsKt.trim(input.getText().toString()).toString();
                    // Names are trimmed first, so a name made only of spaces is rejected with a
                    // long toast.
                    if (name.length() == 0) {
                        Toast.makeText(this$0, CellAnalysis2.arabicUi ? "أعطِ التخطيط اسماً." : "Give the layout a name.", 1).show();
                        return;
                    }
                    SharedPreferences.Editor edit = this$0.getSharedPreferences("brabevik_workspaces", 0).edit();
                    JSONObject o = new JSONObject();
                    // Each JSON key stores the activity or monitor field read on its line, and the
                    // keys do not match those field names.
                    o.put("screen", this$0.currentTab);
                    o.put("baseMode", this$0.baseMap);
                    o.put("fullMap", this$0.fullMap);
                    o.put("sheetSmall", this$0.isFirstRun);
                    // If mon is null at any of these checks, the branch ends in Intrinsics.throwUninitializedPropertyAccessException and throw
                    // null, which raises a NullPointerException, and no layout is saved.
                    CellMonitor cellMonitor = this$0.mon;
                    if (cellMonitor != null) {
                        o.put("heat", cellMonitor.gpsReady);
                        CellMonitor cellMonitor2 = this$0.mon;
                        if (cellMonitor2 != null) {
                            o.put("reach", cellMonitor2.enabled4);
                            CellMonitor cellMonitor3 = this$0.mon;
                            if (cellMonitor3 != null) {
                                o.put("diag", cellMonitor3.autoPing);
                                // Read from OverlayData's static state rather than from the
                                // activity.
                                o.put("analysisLayer", OverlayData.loaded);
                                CompoundButton compoundButton = this$0.driveCheck;
                                // If a checkbox is unset, its key is left out of the JSON rather
                                // than stored as false.
                                if (compoundButton != null) {
                                    o.put("rsrp", compoundButton.isChecked());
                                }
                                CompoundButton compoundButton2 = this$0.shareCheck;
                                if (compoundButton2 != null) {
                                    o.put("sinr", compoundButton2.isChecked());
                                }
                                String jSONObject = o.toString();
                                Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
                                // ChoiceDialogListener mode 1 later reads this string under the
                                // same name and hands it to restoreSettings.
                                edit.putString(name, jSONObject).apply();
                                Toast.makeText(this$0, ((CellAnalysis2.arabicUi ? "تم حفظ التخطيط" : "Layout saved") + " \"") + name + "\"", 0).show();
                                return;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("mon");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("mon");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                case 2: {
                    int i3 = MainActivity.INITIAL_STATE;
                    Context self2 = this.activity;
                    Intrinsics.checkNotNullParameter(self2, "this$0");
                    EditText input2 = this.input;
                    Intrinsics.checkNotNullParameter(input2, "$input");
                    String url = input2.getText().toString();
                    Intrinsics.checkNotNullParameter(url, "url");
                    // The address is trimmed before it is stored, so an empty field stores an
                    // empty string, which mode 0 then treats as blank and replaces with the
                    // default.
                    self2.getSharedPreferences("brabevik", 0).edit().putString("license_base_url", StringsKt.trim(url).toString()).apply();
                    return;
                }
                case 3: {
                    int i4 = MainActivity.INITIAL_STATE;
                    MainActivity self3 = this.activity;
                    Intrinsics.checkNotNullParameter(self3, "this$0");
                    EditText input3 = this.input;
                    Intrinsics.checkNotNullParameter(input3, "$input");
                    CellMonitor cellMonitor4 = self3.mon;
                    if (cellMonitor4 != null) {
                        // The text goes to handleInput untrimmed and unchecked, even when it is
                        // empty.
                        cellMonitor4.handleInput(input3.getText().toString());
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                default: {
                    EditText input4 = this.input;
                    MainActivity this$02 = this.activity;
                    int i5 = MainActivity.INITIAL_STATE;
                    Intrinsics.checkNotNullParameter(input4, "$input");
                    Intrinsics.checkNotNullParameter(this$02, "this$0");
                    String code2 = input4.getText().toString();
                    // Blank or whitespace-only input is ignored without a message.
                    if (!StringsKt.isBlank(code2)) {
                        Toast.makeText(this$02, CellAnalysis2.arabicUi ? "جارٍ التحقق…" : "Checking…", 0).show();
                        // The check runs in TaskRunnable mode 4 on a new thread, so the click
                        // returns at once and the toast is the only immediate feedback.
                        new Thread(new TaskRunnable(this$02, code2, 4)).start();
                        return;
                    }
                    return;
                }
            }
        } catch (Throwable th) {
            // Covers every mode: checked exceptions such as JSONException from put pass out
            // through rethrow, and runtime exceptions and errors leave unchanged.
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions (e.g. from JSONObject.put) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is and
        // the method never returns normally.
        throw (T) th;
    }
}
