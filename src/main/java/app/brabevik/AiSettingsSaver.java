/*
 * Copies the settings dialog's fields into preferences when its button is pressed: report client,
 * project and engineer text, then the AI provider, report timing, coordinate and language options,
 * model and API key. It then schedules or cancels the report alarm and finally switches AI
 * analysis on or off through the ActivityHost, sometimes after a consent dialog. Each spinner's
 * position must line up with an entry of the parallel list passed to the constructor.
 */
package app.brabevik;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.example.brabevik.MainActivity;
import com.example.brabevik.ReportAlarmReceiver;

import java.util.ArrayList;
import java.util.List;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class AiSettingsSaver implements DialogInterface.OnClickListener {
    public final List whenKeys;
    public final CheckBox coordsCheckBox;
    public final EditText repClientField;
    public final EditText repProjectField;
    public final List claudeIds;
    public final CheckBox arabicCheckBox;
    public final Spinner claudeModelSpinner;
    public final EditText modelField;
    public final EditText keyField;
    public final CheckBox aiCheckBox;
    public final EditText repEngineerField;
    public final List providers;
    public final ActivityHost repStore;
    public final Spinner providerSpinner;
    public final Spinner whenSpinner;
    public final SharedPreferences prefs;
    public final MainActivity activity;

    public AiSettingsSaver(SharedPreferences p, EditText repClient, EditText repProject, EditText repEng, ActivityHost rp, List whenKeys, Spinner whenSpin, MainActivity activity, CheckBox coords, CheckBox arabic, List claudeIds, Spinner claudeModel, EditText model, EditText key, CheckBox ai, List providers, Spinner spinner) {
        this.prefs = p;
        this.repClientField = repClient;
        this.repProjectField = repProject;
        this.repEngineerField = repEng;
        this.repStore = rp;
        this.whenKeys = whenKeys;
        this.whenSpinner = whenSpin;
        this.activity = activity;
        this.coordsCheckBox = coords;
        this.arabicCheckBox = arabic;
        this.claudeIds = claudeIds;
        this.claudeModelSpinner = claudeModel;
        this.modelField = model;
        this.keyField = key;
        this.aiCheckBox = ai;
        this.providers = providers;
        this.providerSpinner = spinner;
    }

    @Override
    public void onClick(DialogInterface diag, int w) {
        int pos2;
        String after;
        String ck;
        // Each text is trimmed before storing, so a field holding only spaces is saved as an empty
        // string.
        this.prefs.edit().putString("rep_client", StringsKt.trim(this.repClientField.getText().toString()).toString()).putString("rep_project", StringsKt.trim(this.repProjectField.getText().toString()).toString()).putString("rep_engineer", StringsKt.trim(this.repEngineerField.getText().toString()).toString()).apply();
        // Read before the new provider is written below; the consent check later compares the new
        // choice with this value.
        String prev = this.repStore.provider();
        int pos = this.providerSpinner.getSelectedItemPosition();
        // coerceIn clamps the spinner position into the list, so an unselected spinner (position
        // -1) maps to the first provider. The list must not be empty, because an upper bound of -1
        // makes coerceIn throw.
        String provider = (String) this.providers.get(RangesKt.coerceIn(pos, 0, this.providers.size() - 1));
        SharedPreferences aiPrefs = (SharedPreferences) this.repStore.prefs;
        aiPrefs.edit().putString("ai_provider", provider).apply();
        int pos3 = this.whenSpinner.getSelectedItemPosition();
        String when = (String) this.whenKeys.get(RangesKt.coerceIn(pos3, 0, this.whenKeys.size() - 1));
        // Only "never" turns automatic reports off. report_schedule keeps just "hourly" or "daily"
        // and turns any other key into "off".
        aiPrefs.edit().putBoolean("report_auto", !"never".equals(when)).apply();
        if ("hourly".equals(when) || "daily".equals(when)) {
            after = when;
        } else {
            after = "off";
        }
        aiPrefs.edit().putString("report_schedule", after).apply();
        // The monitor's countConflicts flag decides between scheduling the periodic report and
        // cancelling its alarm.
        if (this.activity.mon.countConflicts) {
            CellAnalysis2.schedulePeriodicReport(this.activity);
        } else {
            // Cancel any pending periodic report alarm
            try {
                AlarmManager am = (AlarmManager) this.activity.getSystemService(AlarmManager.class);
                if (am != null) {
                    // Cancelling matches on an intent with the same receiver and action and on the
                    // same request code, so these must agree with the ones used when the alarm was
                    // set.
                    Intent i = new Intent(this.activity, ReportAlarmReceiver.class).setAction("com.example.brabevik.PERIODIC_REPORT");
                    PendingIntent pi = PendingIntent.getBroadcast(this.activity, 11, i, 201326592);
                    am.cancel(pi);
                }
            } catch (Exception e) {
            }
        }
        aiPrefs.edit().putBoolean("ai_coords", this.coordsCheckBox.isChecked()).apply();
        aiPrefs.edit().putString("ai_lang", this.arabicCheckBox.isChecked() ? "ar" : "en").apply();
        // Claude models are picked from a list of ids, while other providers take a free-typed
        // model name.
        if (provider.equals("claude")) {
            int pos4 = this.claudeModelSpinner.getSelectedItemPosition();
            pos2 = RangesKt.coerceIn(pos4, 0, this.claudeIds.size() - 1);
            ck = (String) this.claudeIds.get(pos2);
        } else {
            ck = StringsKt.trim(this.modelField.getText().toString()).toString();
        }
        // An empty model name leaves the stored model unchanged.
        if (ck.length() > 0) {
            this.repStore.saveModel(ck);
        }
        String k = StringsKt.trim(this.keyField.getText().toString()).toString();
        // A blank key field keeps whatever key is already stored. A failed save only shows a
        // toast, and the remaining steps still run.
        if (k.length() > 0) {
            try {
                this.repStore.saveApiKey(k, provider);
            } catch (Exception e2) {
                Toast.makeText(this.activity, "Could not store the key securely: " + e2.getMessage(), 1).show();
            }
        }
        // AI analysis cannot be turned on without a stored key for the chosen provider
        if (this.aiCheckBox.isChecked()) {
            // This check runs after the save above, so a key typed in this same dialog counts.
            // Returning here skips the consent dialog and leaves AI off.
            String sk = this.repStore.apiKey(provider);
            if (sk == null || sk.length() == 0) {
                this.repStore.setAiEnabled(false);
                Toast.makeText(this.activity, "AI analysis stays OFF: enter an API key for this provider first", 1).show();
                return;
            }
        }
        // Consent is asked only when AI goes from off to on or when the provider differs from the
        // one read at the start. Otherwise the checkbox state is applied directly.
        if (this.aiCheckBox.isChecked() && (!aiPrefs.getBoolean("ai_on", false) || !provider.equals(prev))) {
            final ActivityHost rp = this.repStore;
            // Any provider other than openai and claude is labelled as Google Gemini.
            String who = provider.equals("openai") ? "OpenAI" : provider.equals("claude") ? "Anthropic (Claude)" : "Google Gemini";
            new AlertDialog.Builder(this.activity).setTitle("Send data to " + who + "?").setMessage("After each recording a summary (statistics, cell changes, event counts) will be sent to " + who + " with your key. Enable?").setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface s, int x) {
                    rp.setAiEnabled(true);
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface s, int x) {
                    rp.setAiEnabled(false);
                }
            }).show();
            // From here the enabled state is set only by the dialog buttons, so closing the dialog
            // without pressing either leaves it as it was.
            return;
        }
        // Reached when AI is unchecked, or when it was already on for the same provider.
        this.repStore.setAiEnabled(this.aiCheckBox.isChecked());
    }
}
