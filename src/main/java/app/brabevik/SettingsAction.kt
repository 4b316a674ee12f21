/*
 * Turns a numeric kind into one settings action. Most kinds build an AlertDialog whose views are
 * filled from stored values. A few kinds flip a stored preference and then refresh or recreate the
 * activity. The dialogs write nothing while they are being built: each save, test, clear or start
 * step is done by the listener object attached to a button, a choice list or the dismissal. That
 * listener receives the views, the preference object and, for choice lists, the array of values
 * whose positions match the labels. Stored values come from the presenter made by ActivityHost,
 * from the "brabevik" preferences file opened with mode 0 (private), and from getters on activity
 * and activity.mon.
 */
package app.brabevik

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.example.brabevik.MainActivity
import kotlin.jvm.internal.Ref
import java.io.File

// Runs one settings-menu action, selected by kind. Some kinds only wrap another kind
// and hand it to MainActivity.withLicense.
class SettingsAction(
    val kind: Int,
    val activity: MainActivity
) : () -> Unit {

    /**
     * Each call builds new views and listeners for its kind, so a second call for the same kind
     * opens a second, independent dialog. Nothing here stores state between calls.
     */
    override fun invoke() {
        // Kinds 0 to 28 each have their own branch. Any other value, such as 29 or -1, falls to
        // the else branch, which shows the auto ping dialog.
        when (kind) {
            0 -> {
                val presenter = ActivityHost(activity)
                // Converts 16 density-independent pixels to whole screen pixels. For example, a
                // density of 2.75 gives 44 px, and halfPadding below is then 22 px. The top
                // padding is halved and the bottom padding is 0, so the fields sit close to the
                // dialog title.
                val padding = (16 * activity.resources.displayMetrics.density).toInt()
                val layout = ViewUtilsKt.createLinearLayout(1, activity)
                val halfPadding = padding / 2
                layout.setPadding(padding, halfPadding, padding, 0)
                val driveBox = CheckBox(activity)
                driveBox.setText(CellAnalysis2.pickLocalized("Upload the recording to Google Drive (when it stops, and on the schedule set in Report settings)",
                        "\u0631\u0641\u0639 \u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u0625\u0644\u0649 Google Drive (\u0639\u0646\u062f \u0627\u0644\u062a\u0648\u0642\u0641\u060c \u0648\u062d\u0633\u0628 \u0627\u0644\u062c\u062f\u0648\u0644\u0629 \u0641\u064a \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062a\u0642\u0631\u064a\u0631)"))
                // The Drive settings are read through the presenter's preferences, not through
                // getSharedPreferences("brabevik").
                val prefs = presenter.prefs as SharedPreferences
                // A missing "drive_on" key leaves the box unticked.
                driveBox.setChecked(prefs.getBoolean("drive_on", false))
                val urlText = EditText(activity)
                urlText.setHint(CellAnalysis2.pickLocalized("Web app URL (https://script.google.com/.../exec)",
                        "\u0631\u0627\u0628\u0637 \u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0648\u064a\u0628 (https://script.google.com/.../exec)"))
                // A stored null becomes an empty field rather than the text "null".
                val savedUrl = prefs.getString("drive_url", "")
                urlText.setText(savedUrl ?: "")
                urlText.setSingleLine(true)
                val tokenText = EditText(activity)
                // The decrypted token is used only to pick the hint. It is never written into
                // tokenText, so the field always opens empty.
                val encryptedToken = prefs.getString("drive_token_enc", null)
                val token = if (encryptedToken != null) CellAnalysis2.decryptSecret(encryptedToken) else null
                // A non-empty decrypted token selects the hint that says an empty field keeps the
                // saved token. No stored value, or an empty decrypted value, selects the hint that
                // asks for the token instead.
                tokenText.setHint(if (token != null && token.length != 0)
                    CellAnalysis2.pickLocalized("Token saved (leave empty to keep it)",
                            "\u0627\u0644\u0631\u0645\u0632 \u0645\u062d\u0641\u0648\u0638 (\u0627\u062a\u0631\u0643\u0647 \u0641\u0627\u0631\u063a\u0627\u064b \u0644\u0625\u0628\u0642\u0627\u0626\u0647)")
                else
                    CellAnalysis2.pickLocalized("Secret token (same as in the script)",
                            "\u0631\u0645\u0632 \u0633\u0631\u064a (\u0646\u0641\u0633\u0647 \u0641\u064a \u0627\u0644\u0633\u0643\u0631\u064a\u0628\u062a)"))
                tokenText.setSingleLine(true)
                // 129 is InputType's text class combined with its password variation, so the
                // characters typed are masked.
                tokenText.setInputType(129)
                val infoView = TextView(activity)
                // The explanation is followed by a count of the items returned by
                // CellAnalysis2.pendingUploads. The count is read once, when the dialog opens, and
                // is not refreshed while the dialog is open.
                infoView.setText(CellAnalysis2.pickLocalized("The file goes to the folder BrabeVik in YOUR Drive, through your own Apps Script. With an hourly or daily schedule the recording so far is also sent as _part1, _part2 ... A failed part is not retried; the upload at the stop carries the whole recording.",
                        "\u0627\u0644\u0645\u0644\u0641 \u064a\u0630\u0647\u0628 \u0625\u0644\u0649 \u0645\u062c\u0644\u062f BrabeVik \u0641\u064a Drive \u0627\u0644\u062e\u0627\u0635 \u0628\u0643\u060c \u0639\u0628\u0631 Apps Script \u062e\u0627\u0635\u062a\u0643. \u0645\u0639 \u062c\u062f\u0648\u0644\u0629 \u0633\u0627\u0639\u064a\u0629 \u0623\u0648 \u064a\u0648\u0645\u064a\u0629 \u064a\u064f\u0631\u0633\u0644 \u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u062d\u062a\u0649 \u0627\u0644\u0622\u0646 \u0643\u0640 _part1\u060c _part2 ... \u0627\u0644\u062c\u0632\u0621 \u0627\u0644\u0641\u0627\u0634\u0644 \u0644\u0627 \u064a\u064f\u0639\u0627\u062f\u061b \u0627\u0644\u0631\u0641\u0639 \u0639\u0646\u062f \u0627\u0644\u062a\u0648\u0642\u0641 \u064a\u062d\u0645\u0644 \u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u0643\u0627\u0645\u0644\u0627\u064b.")
                        + "\n" + CellAnalysis2.pickLocalized("Waiting uploads: ",
                        "\u0631\u0641\u0639 \u0642\u064a\u062f \u0627\u0644\u0627\u0646\u062a\u0638\u0627\u0631: ")
                        + CellAnalysis2.pendingUploads(activity).size)
                infoView.setTextSize(12.0f)
                infoView.setPadding(0, halfPadding, 0, 0)
                // The order of the addView calls is the order on screen: checkbox, URL, token,
                // then the note.
                layout.addView(driveBox)
                layout.addView(urlText)
                layout.addView(tokenText)
                layout.addView(infoView)
                // Both saving buttons get a LockButtonListener with the same presenter and the
                // same three input views. They differ only in the last argument: 0 for Save and 1
                // for Save & test. Cancel has a null listener, so it only closes the dialog and
                // discards the edits.
                AlertDialog.Builder(activity)
                        .setTitle(CellAnalysis2.pickLocalized("Google Drive upload", "\u0631\u0641\u0639 \u0625\u0644\u0649 Google Drive"))
                        .setView(layout)
                        .setPositiveButton(CellAnalysis2.pickLocalized("Save", "\u062d\u0641\u0638"),
                                LockButtonListener(activity, presenter, driveBox, urlText, tokenText, 0))
                        .setNeutralButton(CellAnalysis2.pickLocalized("Save & test",
                                "\u062d\u0641\u0638 \u0648\u0627\u062e\u062a\u0628\u0627\u0631"),
                                LockButtonListener(activity, presenter, driveBox, urlText, tokenText, 1))
                        .setNegativeButton(CellAnalysis2.pickLocalized("Cancel", "\u0625\u0644\u063a\u0627\u0621"), null).show()
            }
            // No dialog is shown here. withLicense receives a new SettingsAction for kind 0, and
            // whether and when that action runs is decided inside withLicense.
            1 -> activity.withLicense(SettingsAction(0, activity))
            2 -> {
                val presenter = ActivityHost(activity)
                val padding = (16 * activity.resources.displayMetrics.density).toInt()
                // providers and providerNames are parallel lists: spinner position i shows
                // providerNames[i] and stands for the id providers[i]. Adding a provider means
                // adding it to both lists at the same index.
                val providers = listOf("gemini", "openai", "claude")
                val providerNames = listOf("Gemini (Google)", "OpenAI (ChatGPT)", "Claude (Anthropic)")
                val layout = ViewUtilsKt.createLinearLayout(1, activity)
                val halfPadding = padding / 2
                layout.setPadding(padding, halfPadding, padding, 0)
                // schedules is parallel to scheduleLabels in the same way. The spinner position is
                // mapped back to one of these four ids by AiSettingsSaver.
                val schedules = listOf("stop", "hourly", "daily", "never")
                val scheduleLabels = listOf(
                        CellAnalysis2.pickLocalized("When the recording stops",
                                "\u0639\u0646\u062f \u062a\u0648\u0642\u0641 \u0627\u0644\u062a\u0633\u062c\u064a\u0644"),
                        CellAnalysis2.pickLocalized("Every hour while recording + at the stop",
                                "\u0643\u0644 \u0633\u0627\u0639\u0629 \u0623\u062b\u0646\u0627\u0621 \u0627\u0644\u062a\u0633\u062c\u064a\u0644 + \u0639\u0646\u062f \u0627\u0644\u062a\u0648\u0642\u0641"),
                        CellAnalysis2.pickLocalized("Every day while recording + at the stop",
                                "\u0643\u0644 \u064a\u0648\u0645 \u0623\u062b\u0646\u0627\u0621 \u0627\u0644\u062a\u0633\u062c\u064a\u0644 + \u0639\u0646\u062f \u0627\u0644\u062a\u0648\u0642\u0641"),
                        CellAnalysis2.pickLocalized("Never (no automatic report)",
                                "\u0623\u0628\u062f\u0627\u064b (\u0628\u0644\u0627 \u062a\u0642\u0631\u064a\u0631 \u062a\u0644\u0642\u0627\u0626\u064a)"))
                val schedule: String
                // When "report_auto" is false, the schedule shows as "never" whatever
                // "report_schedule" holds.
                if (!(presenter.prefs as SharedPreferences).getBoolean("report_auto", true)) {
                    schedule = "never"
                } else {
                    val savedSchedule = (presenter.prefs as SharedPreferences).getString("report_schedule", "off") ?: "off"
                    // Only "hourly" and "daily" are kept. Any other stored value, including the
                    // "off" default used when the key is missing, shows as "stop". For example,
                    // report_auto true with no report_schedule key gives "stop", which is position
                    // 0.
                    schedule = if (savedSchedule == "hourly") "hourly" else if (savedSchedule == "daily") "daily" else "stop"
                }
                val scheduleTitle = TextView(activity)
                scheduleTitle.setText(CellAnalysis2.pickLocalized("Create the PDF report:",
                        "\u0625\u0646\u0634\u0627\u0621 \u062a\u0642\u0631\u064a\u0631 PDF:"))
                val quarterPadding = padding / 4
                scheduleTitle.setPadding(0, 0, 0, quarterPadding)
                val scheduleSpinner = Spinner(activity)
                val scheduleAdapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, scheduleLabels)
                scheduleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                scheduleSpinner.setAdapter(scheduleAdapter)
                val scheduleIndex = schedules.indexOf(schedule)
                // Because schedule is always one of the four ids, indexOf finds it, and the
                // fallback to position 0 is not taken in this branch.
                scheduleSpinner.setSelection(if (scheduleIndex < 0) 0 else scheduleIndex)
                val scheduleNote = TextView(activity)
                scheduleNote.setTextSize(12.0f)
                scheduleNote.setPadding(0, quarterPadding, 0, halfPadding)
                scheduleNote.setText(CellAnalysis2.pickLocalized("An hourly or daily report covers the recording from its start up to that moment, so you get a report without stopping the recording. It is only made while a recording is running, and Android may shift it by a few minutes to save battery. If Google Drive upload is on, the same schedule also sends the recording so far to Drive as brabevik_<date>_part1.csv, _part2.csv ... and the whole file at the stop.",
                        "\u0627\u0644\u062a\u0642\u0631\u064a\u0631 \u0627\u0644\u0633\u0627\u0639\u064a \u0623\u0648 \u0627\u0644\u064a\u0648\u0645\u064a \u064a\u063a\u0637\u064a \u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u0645\u0646 \u0628\u062f\u0627\u064a\u062a\u0647 \u062d\u062a\u0649 \u062a\u0644\u0643 \u0627\u0644\u0644\u062d\u0638\u0629\u060c \u0641\u062a\u062d\u0635\u0644 \u0639\u0644\u0649 \u062a\u0642\u0631\u064a\u0631 \u062f\u0648\u0646 \u0625\u064a\u0642\u0627\u0641 \u0627\u0644\u062a\u0633\u062c\u064a\u0644. \u064a\u064f\u0646\u0634\u0623 \u0641\u0642\u0637 \u0623\u062b\u0646\u0627\u0621 \u062a\u0633\u062c\u064a\u0644 \u062c\u0627\u0631\u064d\u060c \u0648\u0642\u062f \u064a\u0624\u062e\u0651\u0631\u0647 \u0623\u0646\u062f\u0631\u0648\u064a\u062f \u0628\u0636\u0639 \u062f\u0642\u0627\u0626\u0642 \u0644\u062a\u0648\u0641\u064a\u0631 \u0627\u0644\u0628\u0637\u0627\u0631\u064a\u0629. \u0625\u0630\u0627 \u0643\u0627\u0646 \u0631\u0641\u0639 Google Drive \u0645\u0641\u0639\u0651\u0644\u0627\u064b\u060c \u0646\u0641\u0633 \u0627\u0644\u062c\u062f\u0648\u0644\u0629 \u062a\u0631\u0633\u0644 \u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u062d\u062a\u0649 \u0627\u0644\u0622\u0646 \u0625\u0644\u0649 Drive \u0628\u0627\u0633\u0645 brabevik_<date>_part1.csv\u060c _part2.csv ... \u0648\u0627\u0644\u0645\u0644\u0641 \u0643\u0627\u0645\u0644\u0627\u064b \u0639\u0646\u062f \u0627\u0644\u062a\u0648\u0642\u0641."))
                val aiBox = CheckBox(activity)
                aiBox.setText(CellAnalysis2.pickLocalized("AI analysis (sends a summary of the recording to the selected provider)",
                        "\u062a\u062d\u0644\u064a\u0644 AI (\u064a\u0631\u0633\u0644 \u0645\u0644\u062e\u0651\u0635 \u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u0625\u0644\u0649 \u0627\u0644\u0645\u0632\u0648\u0651\u062f \u0627\u0644\u0645\u062d\u062f\u062f)"))
                aiBox.setChecked((presenter.prefs as SharedPreferences).getBoolean("ai_on", false))
                val coordsBox = CheckBox(activity)
                coordsBox.setText(CellAnalysis2.pickLocalized("Also send approximate locations (rounded to about 1 km)",
                        "\u0623\u0631\u0633\u0644 \u0623\u064a\u0636\u0627\u064b \u0645\u0648\u0627\u0642\u0639 \u062a\u0642\u0631\u064a\u0628\u064a\u0629 (\u0645\u064f\u0642\u0631\u0651\u0628\u0629 \u0644\u0646\u062d\u0648 1 \u0643\u0645)"))
                coordsBox.setChecked((presenter.prefs as SharedPreferences).getBoolean("ai_coords", false))
                val arabicBox = CheckBox(activity)
                arabicBox.setText(CellAnalysis2.pickLocalized("Write the AI text in Arabic (unchecked = English)",
                        "\u0627\u0643\u062a\u0628 \u0646\u0635 AI \u0628\u0627\u0644\u0639\u0631\u0628\u064a\u0629 (\u063a\u064a\u0631 \u0645\u062d\u062f\u062f = \u0625\u0646\u062c\u0644\u064a\u0632\u064a\u0629)"))
                // The tick mirrors presenter.language() and not the "ui_lang" preference. The AI
                // output language and the menu language are therefore stored separately.
                arabicBox.setChecked(presenter.language() == "ar")
                val providerSpinner = Spinner(activity)
                val providerAdapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, providerNames)
                providerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                providerSpinner.setAdapter(providerAdapter)
                val providerIndex = providers.indexOf(presenter.provider())
                // If the stored provider is not in providers, the spinner shows the first entry.
                providerSpinner.setSelection(if (providerIndex < 0) 0 else providerIndex)
                val keyText = EditText(activity)
                // The key field is masked like a password. It is not prefilled here; its hint is
                // set by updateProviderHints for the current provider.
                keyText.setInputType(129)
                // The cover fields are read straight from the "brabevik" preferences file and not
                // through presenter.prefs. The same object is handed to AiSettingsSaver so it
                // can write them back.
                val sharedPreferences = activity.getSharedPreferences("brabevik", 0)
                val coverTitle = TextView(activity)
                coverTitle.setText(CellAnalysis2.pickLocalized("Report cover (shown on the first page of the PDF)",
                        "\u063a\u0644\u0627\u0641 \u0627\u0644\u062a\u0642\u0631\u064a\u0631 (\u064a\u0638\u0647\u0631 \u0641\u064a \u0627\u0644\u0635\u0641\u062d\u0629 \u0627\u0644\u0623\u0648\u0644\u0649 \u0645\u0646 PDF)"))
                coverTitle.setTextSize(15.0f)
                // Unlike the other paddings in this dialog, 24 and 4 are raw pixels and are not
                // scaled by density.
                coverTitle.setPadding(0, 24, 0, 4)
                val clientText = EditText(activity)
                clientText.setHint(CellAnalysis2.pickLocalized("Client / operator",
                        "\u0627\u0644\u0639\u0645\u064a\u0644 / \u0627\u0644\u0645\u0634\u063a\u0651\u0644"))
                // Each of the three cover fields falls back to an empty string when its key is
                // missing or holds null.
                clientText.setText(sharedPreferences.getString("rep_client", "") ?: "")
                val projectText = EditText(activity)
                projectText.setHint(CellAnalysis2.pickLocalized("Project / area",
                        "\u0627\u0644\u0645\u0634\u0631\u0648\u0639 / \u0627\u0644\u0645\u0646\u0637\u0642\u0629"))
                projectText.setText(sharedPreferences.getString("rep_project", "") ?: "")
                val engineerText = EditText(activity)
                engineerText.setHint(CellAnalysis2.pickLocalized("Engineer name",
                        "\u0627\u0633\u0645 \u0627\u0644\u0645\u0647\u0646\u062f\u0633"))
                engineerText.setText(sharedPreferences.getString("rep_engineer", "") ?: "")
                val customText = EditText(activity)
                customText.setText(presenter.customModel())
                // ModelCatalog.models is a list of pairs: first is the id that is stored, and
                // second is the name shown. modelIds and modelNames are built from the same list,
                // so their positions line up.
                val modelIds = ModelCatalog.models.map { it.first }
                val modelSpinner = Spinner(activity)
                val modelNames = ModelCatalog.models.map { it.second }
                val modelAdapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, modelNames)
                modelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                modelSpinner.setAdapter(modelAdapter)
                // The stored model is looked up with presenter.model("claude") whatever provider
                // is currently selected. If that id is not in the catalog, the fallback is the
                // position of a fixed default id.
                val modelIndex = modelIds.indexOf(presenter.model("claude"))
                modelSpinner.setSelection(if (modelIndex < 0) modelIds.indexOf("claude-sonnet-5-5") else modelIndex)
                val costView = TextView(activity)
                costView.setTextSize(12.0f)
                // This text is chosen directly from CellAnalysis2.arabicUi instead of through
                // pickLocalized, but it follows the same language switch.
                costView.setText(if (CellAnalysis2.arabicUi)
                    "\u0627\u0644\u062a\u0643\u0644\u0641\u0629 \u0627\u0644\u062a\u0642\u0631\u064a\u0628\u064a\u0629 \u0644\u0643\u0644 \u062a\u0642\u0631\u064a\u0631: Haiku < 0.01 USD\u060c Sonnet ~ 0.06 USD\u060c Opus ~ 0.12 USD (\u062a\u064f\u062f\u0641\u0639 \u0645\u0646 \u0631\u0635\u064a\u062f\u0643 \u0641\u064a platform.claude.com)."
                else "Approximate cost per report: Haiku < 0.01 USD, Sonnet ~ 0.06 USD, Opus ~ 0.12 USD (paid from your credit at platform.claude.com).")
                // Sets the key hint, custom model field, model spinner and cost note once, for the
                // provider that is stored. After that, the spinner's listener gets the same views
                // and the providers list so it can apply the same update when another provider is
                // picked.
                MainActivity.updateProviderHints(keyText, presenter, customText, modelSpinner, costView, presenter.provider())
                providerSpinner.setOnItemSelectedListener(ResolverSpinnerListener(providers, customText, presenter, keyText, modelSpinner, costView))
                val privacyView = TextView(activity)
                privacyView.setTextSize(12.0f)
                privacyView.setPadding(0, halfPadding, 0, 0)
                privacyView.setText(if (CellAnalysis2.arabicUi)
                    "\u0627\u0644\u062e\u0635\u0648\u0635\u064a\u0629: \u0627\u0644\u062d\u0635\u0629 \u0627\u0644\u0645\u062c\u0627\u0646\u064a\u0629 \u0645\u0646 Gemini (\u0648\u0628\u0639\u0636 \u0627\u0644\u062e\u062f\u0645\u0627\u062a) \u0642\u062f \u062a\u0633\u0645\u062d \u0644\u0644\u0645\u0632\u0648\u0651\u062f \u0628\u0627\u0633\u062a\u0639\u0645\u0627\u0644 \u0645\u0627 \u062a\u0631\u0633\u0644\u0647 \u0644\u062a\u062d\u0633\u064a\u0646 \u0645\u0646\u062a\u062c\u0627\u062a\u0647\u060c \u0648\u0642\u062f \u064a\u0631\u0627\u062c\u0639\u0647 \u0623\u0634\u062e\u0627\u0635. \u0627\u0633\u062a\u0639\u0645\u0627\u0644 API \u0627\u0644\u0645\u062f\u0641\u0648\u0639 \u0639\u0627\u062f\u0629 \u0644\u0627 \u064a\u064f\u0633\u062a\u0639\u0645\u0644 \u0644\u0644\u062a\u062f\u0631\u064a\u0628\u060c \u0644\u0643\u0646 \u062a\u0623\u0643\u062f \u0645\u0646 \u0634\u0631\u0648\u0637 \u0627\u0644\u0645\u0632\u0648\u0651\u062f \u0627\u0644\u062d\u0627\u0644\u064a\u0629. \u0644\u0627 \u062a\u0631\u0633\u0644 \u0628\u064a\u0627\u0646\u0627\u062a \u0634\u0628\u0643\u0629 \u0633\u0631\u064a\u0629 \u0639\u0644\u0649 \u062d\u0635\u0629 \u0645\u062c\u0627\u0646\u064a\u0629. \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u064a\u0631\u0633\u0644 \u0623\u0631\u0642\u0627\u0645 \u0645\u0644\u062e\u0651\u0635\u0629 \u0641\u0642\u0637 (\u0625\u062d\u0635\u0627\u0626\u064a\u0627\u062a\u060c \u062a\u063a\u064a\u0651\u0631\u0627\u062a \u0627\u0644\u062e\u0644\u0627\u064a\u0627\u060c \u0639\u062f\u062f \u0627\u0644\u0623\u062d\u062f\u0627\u062b)\u060c \u0644\u0627 \u0627\u0644\u0645\u0633\u0627\u0631 \u0627\u0644\u062e\u0627\u0645\u060c \u0648\u0644\u0627 \u0645\u0648\u0627\u0642\u0639 \u0625\u0644\u0627 \u0625\u0630\u0627 \u0641\u0639\u0651\u0644\u062a \u0627\u0644\u062e\u064a\u0627\u0631. \u0645\u0641\u0627\u062a\u064a\u062d Gemini: aistudio.google.com. OpenAI: platform.openai.com. Claude: platform.claude.com. \u0627\u0644\u0645\u0641\u0627\u062a\u064a\u062d \u062a\u064f\u062e\u0632\u0651\u0646 \u0645\u064f\u0634\u0641\u0651\u0631\u0629 \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u0647\u0627\u062a\u0641."
                else "Privacy: the free quota of Gemini (and of some other services) may let the provider use what you send to improve its products, and people may review it. Paid API usage is usually not used for training, but check the current terms of the provider you choose. Do not send confidential network data on a free quota. The app sends only summary numbers (statistics, cell changes, event counts), never the raw track, and no positions unless you tick the box. Gemini keys: aistudio.google.com. OpenAI keys and billing: platform.openai.com. Claude keys and billing: platform.claude.com. Keys are stored encrypted on this phone.")
                // The sixteen views are added in the order listed, so the schedule controls come
                // first, then the cover fields, then the AI controls.
                for (view in listOf<View>(scheduleTitle, scheduleSpinner, scheduleNote, coverTitle, clientText, projectText, engineerText,
                        aiBox, coordsBox, arabicBox, providerSpinner, keyText, customText, modelSpinner, costView, privacyView)) {
                    layout.addView(view)
                }
                val builder = AlertDialog.Builder(activity)
                        .setTitle(if (CellAnalysis2.arabicUi)
                            "\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062a\u0642\u0631\u064a\u0631"
                        else "Report settings")
                // The form is taller than many screens, so it is wrapped in a ScrollView. A
                // ScrollView takes a single direct child, which is why the whole layout goes in as
                // one view.
                val scrollView = ScrollView(activity)
                scrollView.addView(layout)
                // Save receives both preference sources: sharedPreferences for the cover fields
                // and presenter for the rest. It also receives the three id lists, so that spinner
                // positions can be turned back into stored ids. The neutral button gets the
                // presenter, providers and providerSpinner, but not keyText.
                builder.setView(scrollView)
                        .setPositiveButton(if (CellAnalysis2.arabicUi) "\u062d\u0641\u0638" else "Save",
                                AiSettingsSaver(sharedPreferences, clientText, projectText, engineerText, presenter, schedules, scheduleSpinner, activity, coordsBox, arabicBox, modelIds,
                                        modelSpinner, customText, keyText, aiBox, providers, providerSpinner))
                        .setNeutralButton("Remove key", DialogClickHandler2(presenter, activity, providers, providerSpinner, 3))
                        .setNegativeButton(if (CellAnalysis2.arabicUi) "\u0625\u0644\u063a\u0627\u0621" else "Cancel", null).show()
            }
            3 -> activity.withLicense(SettingsAction(2, activity))
            4 -> {
                val intent = Intent("android.intent.action.OPEN_DOCUMENT")
                intent.addCategory("android.intent.category.OPENABLE")
                intent.setType("*/*")
                activity.startActivityForResult(intent, activity.codeSave)
            }
            5 -> activity.withLicense(SettingsAction(4, activity))
            6 -> {
                // The context comes from activity.mon and not from the activity itself. "power" is
                // the system service name for PowerManager.
                val context = activity.mon.context
                val powerManager = context.getSystemService("power") as PowerManager
                // The check asks only about this app's own package name. The Samsung note below is
                // always added, whatever the result.
                val ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.getPackageName())
                val message = (if (ignoringBatteryOptimizations)
                    "OK: BrabeVik is not restricted by battery optimization.\n"
                else "WARNING: BrabeVik is restricted by battery optimization. Background recording can be stopped.\n") +
                        "\nOn Samsung also check: Settings > Battery > Background usage limits: remove BrabeVik from 'Sleeping apps' and 'Deep sleeping apps', and add it to 'Never sleeping apps'."
                val builder = AlertDialog.Builder(activity).setTitle("Battery & background check")
                        .setMessage(message).setNegativeButton(if (CellAnalysis2.arabicUi) "\u0625\u063a\u0644\u0627\u0642" else "Close", null)
                // The "Open setting" button is added only when the app is still restricted. When
                // it is not restricted, the dialog has only Close.
                if (!ignoringBatteryOptimizations) {
                    builder.setPositiveButton("Open setting", MenuClickListener(2, activity))
                }
                builder.show()
            }
            7 -> {
                val monitor = activity.mon
                var log = ""
                try {
                    // Any exception, such as a missing file, is swallowed and leaves log empty, so
                    // a log that does not exist shows as "(no entries yet)".
                    log = File(monitor.context.getFilesDir(), "diag.log").readText()
                } catch (e: Exception) {
                }
                val message = if (log.length == 0) "(no entries yet)" else log
                // take(4000) shows at most the first 4000 characters. For example, a
                // 10000-character log shows only its first 4000. Clear is handled by
                // MenuClickListener with code 7.
                AlertDialog.Builder(activity).setTitle("Diagnostic log").setMessage(message.take(4000))
                        .setPositiveButton(if (CellAnalysis2.arabicUi) "\u062d\u0633\u0646\u0627\u064b" else "OK", null)
                        .setNeutralButton("Clear", MenuClickListener(7, activity)).show()
            }
            8 -> {
                // This dialog only asks for confirmation. Data is removed only if Delete is
                // pressed, which runs MenuClickListener with code 8.
                AlertDialog.Builder(activity)
                        .setTitle(if (CellAnalysis2.arabicUi)
                            "\u062d\u0630\u0641 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0645\u062d\u0644\u064a\u0629\u061f"
                        else "Delete local data?")
                        .setMessage(if (CellAnalysis2.arabicUi)
                            "\u064a\u062d\u0630\u0641 \u0633\u062c\u0644 \u0627\u0644\u0623\u062d\u062f\u0627\u062b\u060c \u0633\u062c\u0644 \u0627\u0644\u062a\u0634\u062e\u064a\u0635\u060c \u0627\u0644\u0645\u0633\u0627\u0631 \u0627\u0644\u0645\u062d\u0641\u0648\u0638\u060c \u0627\u0644\u0645\u0648\u0627\u0642\u0639 \u0627\u0644\u0645\u0633\u062a\u0648\u0631\u062f\u0629\u060c \u0627\u0644\u062e\u0631\u064a\u0637\u0629 \u0627\u0644\u062d\u0631\u0627\u0631\u064a\u0629 \u0648\u0627\u0644\u0645\u0633\u0627\u0631 \u062f\u0627\u062e\u0644 \u0627\u0644\u062a\u0637\u0628\u064a\u0642. \u0627\u0644\u0645\u0644\u0641\u0627\u062a \u0627\u0644\u0645\u062d\u0641\u0648\u0638\u0629 \u0641\u064a Downloads/BrabeVik \u0644\u0627 \u062a\u064f\u062d\u0630\u0641: \u0627\u062d\u0630\u0641\u0647\u0627 \u0645\u0646 \u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0645\u0644\u0641\u0627\u062a."
                        else "Deletes the event log, the diagnostic log, the saved track, the imported sites, the heatmap and the route kept inside the app. Files already saved in Downloads/BrabeVik are NOT deleted: remove them from the Files app.")
                        .setPositiveButton(if (CellAnalysis2.arabicUi) "\u062d\u0630\u0641" else "Delete", MenuClickListener(8, activity))
                        .setNegativeButton(if (CellAnalysis2.arabicUi) "\u0625\u0644\u063a\u0627\u0621" else "Cancel", null).show()
            }
            9 -> {
                val codeText = EditText(activity)
                codeText.setHint("Owner code")
                // The owner code is masked as a password. The typed text is passed to
                // DialogActionListener2 when Continue is pressed.
                codeText.setInputType(129)
                AlertDialog.Builder(activity)
                        .setTitle(if (CellAnalysis2.arabicUi)
                            "\u0631\u0627\u0628\u0637 \u062e\u0627\u062f\u0645 \u0627\u0644\u062a\u0631\u062e\u064a\u0635"
                        else "License server URL")
                        .setMessage(if (CellAnalysis2.arabicUi)
                            "\u0634\u0627\u0634\u0629 \u0644\u0644\u0645\u0627\u0644\u0643 \u0641\u0642\u0637. \u0623\u062f\u062e\u0644 \u0631\u0645\u0632 \u0627\u0644\u0645\u0627\u0644\u0643 \u0644\u0639\u0631\u0636\u0647 \u0623\u0648 \u062a\u063a\u064a\u064a\u0631\u0647."
                        else "Owner-only screen. Enter the owner code to view or change it.").setView(codeText)
                        .setPositiveButton(if (CellAnalysis2.arabicUi) "\u0645\u062a\u0627\u0628\u0639\u0629" else "Continue",
                                DialogActionListener2(codeText, activity, 0))
                        .setNegativeButton(if (CellAnalysis2.arabicUi) "\u0625\u0644\u063a\u0627\u0621" else "Cancel", null)
                        .show()
            }
            10 -> activity.showLicenseDialog()
            11 -> activity.showAbout()
            12 -> {
                // Switch the UI language between Arabic and English
                val sharedPreferences = activity.getSharedPreferences("brabevik", 0)
                // A missing or null "ui_lang" counts as "ar", so the first switch on a new install
                // stores "en".
                val current = sharedPreferences.getString("ui_lang", "ar")
                val next = if ((current ?: "ar") == "ar") "en" else "ar"
                sharedPreferences.edit().putString("ui_lang", next).apply()
                // The value is read back after apply(). apply() updates the in-memory preferences
                // before returning, so this read already sees next, and arabicUi matches what was
                // stored.
                val saved = activity.getSharedPreferences("brabevik", 0).getString("ui_lang", "ar")
                CellAnalysis2.arabicUi = (saved ?: "ar") == "ar"
                // recreate() rebuilds the activity, so every view created after this point picks
                // its text from the new arabicUi value.
                activity.recreate()
            }
            13 -> {
                val labels = arrayOf("1 s", "1.5 s", "3 s", "5 s")
                val values = longArrayOf(1000L, 1500L, 3000L, 5000L)
                val current = activity.mon.lastTime
                var index = 0
                // Searches values for an exact match with mon.lastTime and leaves index at -1 when
                // none is found. For example, 3000 gives index 2 ("3 s"), and 2000 gives -1.
                while (true) {
                    if (index >= 4) {
                        index = -1
                        break
                    }
                    if (current == values[index]) {
                        break
                    }
                    index++
                }
                // When there is no match, "1.5 s" at position 1 is shown as checked.
                // SettingsClickListener gets the values array so the tapped position can be turned
                // into milliseconds.
                val checked = if (index < 0) 1 else index
                AlertDialog.Builder(activity).setTitle("Refresh rate")
                        .setSingleChoiceItems(labels, checked, SettingsClickListener(activity, values, 1))
                        .setNegativeButton(if (CellAnalysis2.arabicUi) "\u0625\u0644\u063a\u0627\u0621" else "Cancel", null).show()
            }
            14 -> {
                var index = -1
                val labels = arrayOf("10 s", "20 s", "30 s", "60 s")
                val values = longArrayOf(10000L, 20000L, 30000L, 60000L)
                val current = activity.mon.lastUpdateMillis
                // Same search as kind 13, written as a for loop over the four values.
                for (i in 0 until 4) {
                    if (current == values[i]) {
                        index = i
                        break
                    }
                }
                // When mon.lastUpdateMillis matches none of the four values, "30 s" at position 2
                // is shown as checked. For example, 45000 shows 30 s checked, even though nothing
                // is saved until an item is tapped.
                val checked = if (index < 0) 2 else index
                AlertDialog.Builder(activity).setTitle("Ping-pong window (A-B-A within)")
                        .setSingleChoiceItems(labels, checked, SettingsClickListener(activity, values, 0))
                        .setNegativeButton(if (CellAnalysis2.arabicUi) "\u0625\u0644\u063a\u0627\u0621" else "Cancel", null).show()
            }
            15 -> {
                val labels = arrayOf("1 m", "2 m", "5 m", "10 m")
                val values = floatArrayOf(1.0f, 2.0f, 5.0f, 10.0f)
                var index = 0
                while (true) {
                    if (index >= 4) {
                        index = -1
                        break
                    }
                    // mon.scale is compared with exact float equality, so only exactly 1, 2, 5 or
                    // 10 is recognised. Any other value checks "2 m" at position 1.
                    if (values[index] == activity.mon.scale) {
                        break
                    }
                    index++
                }
                val checked = if (index >= 0) index else 1
                AlertDialog.Builder(activity).setTitle("Min distance between track points")
                        .setSingleChoiceItems(labels, checked, AlertClickHandler(activity, values, 0))
                        .setNegativeButton(if (CellAnalysis2.arabicUi) "\u0625\u0644\u063a\u0627\u0621" else "Cancel", null).show()
            }
            16 -> {
                val values = intArrayOf(10, 15, 25, 50, 75, 100, 125, 150, 200)
                val labelList = ArrayList<String>(9)
                // Builds the nine labels from values, so the labels run from "10%" to "200%" and
                // always stay in line with the values.
                for (i in 0 until 9) {
                    labelList.add(values[i].toString() + "%")
                }
                val labels = labelList.toTypedArray()
                val index = values.indexOf(activity.getMarkerPercent())
                // If the current marker percent is not in the list, the entry for 100 is checked,
                // which is position 5.
                val checked = if (index < 0) values.indexOf(100) else index
                AlertDialog.Builder(activity).setTitle("Map marker size")
                        .setSingleChoiceItems(labels, checked, SettingsChoiceListener(activity, values, 2))
                        .setNegativeButton(if (CellAnalysis2.arabicUi) "\u0625\u0644\u063a\u0627\u0621" else "Cancel", null).show()
            }
            17 -> {
                val labels = arrayOf("16", "17", "18", "19", "20")
                val values = intArrayOf(16, 17, 18, 19, 20)
                val index = values.indexOf(activity.getSatMax())
                // An unknown current maximum checks "17" at position 1.
                val checked = if (index < 0) 1 else index
                AlertDialog.Builder(activity).setTitle("Satellite max tile zoom")
                        .setSingleChoiceItems(labels, checked, SettingsChoiceListener(activity, values, 1))
                        .setNegativeButton(if (CellAnalysis2.arabicUi) "\u0625\u0644\u063a\u0627\u0621" else "Cancel", null).show()
            }
            18 -> {
                // The missing-key default is false, so the first use on a fresh install shows the
                // buttons.
                val show = !activity.getSharedPreferences("brabevik", 0).getBoolean("show_measure", false)
                activity.getSharedPreferences("brabevik", 0).edit().putBoolean("show_measure", show).apply()
                // Hiding the buttons also sets darkTheme to false, resets the button text and
                // clears the overlays. applyMeasureVisibility then runs in both cases. Toast
                // duration 0 is the short duration.
                if (!show) {
                    activity.darkTheme = false
                    activity.measureBtn.setText("Measure")
                    activity.clearOverlays()
                }
                activity.applyMeasureVisibility()
                Toast.makeText(activity, if (show) "Measure buttons shown" else "Measure buttons hidden", 0).show()
            }
            19 -> {
                // The new value is the inverse of isDarkMode(), which is the current state as the
                // activity reports it, not necessarily the stored key. recreate() then rebuilds
                // the activity so the change takes effect.
                activity.getSharedPreferences("brabevik", 0).edit().putBoolean("dark_mode", !activity.isDarkMode()).apply()
                activity.recreate()
            }
            20 -> {
                // Flips "keep_on" with a default of false, so the first use turns it on.
                // applyKeepScreenOn runs after the write, and the toast reads the key again, so
                // both see the new value.
                activity.getSharedPreferences("brabevik", 0).edit()
                        .putBoolean("keep_on", !activity.getSharedPreferences("brabevik", 0).getBoolean("keep_on", false))
                        .apply()
                activity.applyKeepScreenOn()
                Toast.makeText(activity,
                        if (activity.getSharedPreferences("brabevik", 0).getBoolean("keep_on", false))
                            "Screen stays on while BrabeVik is open" else "Screen can turn off", 0).show()
            }
            21 -> {
                val labels = arrayOf("Off", "Every 2 min", "Every 5 min", "Every 10 min", "Every 15 min")
                val values = intArrayOf(0, 2, 5, 10, 15)
                // If mon.autoSpeedMin matches none of the values, "Off" is checked. The stored
                // number picked through SettingsChoiceListener with mode 3 is in minutes, with 0
                // standing for off.
                val index = values.indexOf(activity.mon.autoSpeedMin)
                val checked = if (index >= 0) index else 0
                AlertDialog.Builder(activity).setTitle("Auto speed test while recording")
                        .setSingleChoiceItems(labels, checked, SettingsChoiceListener(activity, values, 3))
                        .setNegativeButton(if (CellAnalysis2.arabicUi) "\u0625\u0644\u063a\u0627\u0621" else "Cancel", null).show()
            }
            22 -> {
                val padding = (16 * activity.resources.displayMetrics.density).toInt()
                val dualUrl = activity.getSharedPreferences("brabevik", 0).getString("duallive_base_url", "")
                // The base URL is chosen in order: "duallive_base_url", then "license_base_url",
                // then a fixed default. Each value is trimmed, and a blank one moves on to the
                // next choice.
                var baseUrl = (dualUrl ?: "").trim()
                if (baseUrl.isBlank()) {
                    val licenseUrl = activity.getSharedPreferences("brabevik", 0).getString("license_base_url", "")
                    baseUrl = (licenseUrl ?: "").trim()
                    if (baseUrl.isBlank()) {
                        baseUrl = "https://relay-server.example"
                    }
                }
                if (baseUrl.isBlank()) {
                    Toast.makeText(activity,
                            "Set a server URL first (Settings & system -> License server URL, also used here)", 1)
                            .show()
                } else {
                    val codeText = EditText(activity)
                    codeText.setHint("Shared code, e.g. F23FOLD")
                    val savedCode = activity.getSharedPreferences("brabevik", 0).getString("duallive_code", "")
                    // The last shared code is prefilled from "duallive_code", and an empty string
                    // is used when there is none.
                    codeText.setText(savedCode ?: "")
                    val statusView = TextView(activity)
                    // Monospace keeps the columns of the status and peer text lined up from one
                    // update to the next.
                    val typeface = Typeface.MONOSPACE
                    statusView.setTypeface(typeface)
                    statusView.setTextSize(13.0f)
                    val peersView = TextView(activity)
                    peersView.setTypeface(typeface)
                    peersView.setTextSize(13.0f)
                    val halfPadding = padding / 2
                    peersView.setPadding(0, halfPadding, 0, 0)
                    val layout = ViewUtilsKt.createLinearLayout(1, activity)
                    layout.setPadding(padding, halfPadding, padding, halfPadding)
                    layout.addView(codeText)
                    layout.addView(statusView)
                    layout.addView(peersView)
                    // Shared with the tick and the dismiss listener so closing the dialog stops polling
                    val running = Ref.BooleanRef()
                    val handler = Handler(Looper.getMainLooper())
                    // The tick is stored in an ObjectRef that is also passed into its own
                    // constructor. That lets the runnable reach itself, for example to post itself
                    // again on handler.
                    val tick = Ref.ObjectRef<Runnable>()
                    tick.element = PeerChatTick(running, codeText, activity, statusView, handler, tick, peersView)
                    AlertDialog.Builder(activity).setTitle("Compare two phones live").setView(layout)
                            .setPositiveButton("Close", null)
                            .setOnDismissListener(CodeDialogDismissListener(running, handler, tick, codeText, activity)).show()
                    // running is set to true before the first post, so the first tick already sees
                    // it as true. The tick then runs on the main looper, so it may update the text
                    // views directly.
                    running.element = true
                    handler.post(tick.element)
                }
            }
            23 -> activity.withLicense(SettingsAction(22, activity))
            24 -> {
                // CellAnalysis2.isBusy blocks a second test. The toast uses duration 1, which is
                // the long duration.
                if (CellAnalysis2.isBusy) {
                    Toast.makeText(activity, "A test is already running.", 1).show()
                } else {
                    val sharedPreferences = activity.getSharedPreferences("brabevik", 0)
                    val padding = (16 * activity.resources.displayMetrics.density).toInt()
                    val layout = ViewUtilsKt.createLinearLayout(1, activity)
                    val halfPadding = padding / 2
                    layout.setPadding(padding, halfPadding, padding, 0)
                    val numberText = EditText(activity)
                    numberText.setHint("Phone number")
                    // Input type 3 is the phone class and 2 is the number class. The hold field
                    // starts with the stored value, or 30 when the key is missing.
                    numberText.setInputType(3)
                    val savedNumber = sharedPreferences.getString("test_call_number", "")
                    numberText.setText(savedNumber ?: "")
                    val holdText = EditText(activity)
                    holdText.setHint("Hold the call how many seconds?")
                    holdText.setInputType(2)
                    holdText.setText(sharedPreferences.getInt("test_call_hold", 30).toString())
                    layout.addView(numberText)
                    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. The top margin
                    // puts half the padding between the two fields.
                    val layoutParams = LinearLayout.LayoutParams(-1, -2)
                    layoutParams.topMargin = halfPadding
                    layout.addView(holdText, layoutParams)
                    // Showing the dialog starts nothing. The call is started only by
                    // DialogClickHandler2 when Start is pressed, using the two fields and the
                    // preferences.
                    AlertDialog.Builder(activity).setTitle("Call test (root)")
                            .setMessage("This makes a REAL phone call automatically (dial, hold, hang up), via root. RRC is recorded the whole time if a capture is running.")
                            .setView(layout).setPositiveButton("Start", DialogClickHandler2(numberText, holdText, activity, sharedPreferences))
                            .setNegativeButton(if (CellAnalysis2.arabicUi) "\u0625\u0644\u063a\u0627\u0621" else "Cancel", null).show()
                }
            }
            25 -> activity.withLicense(SettingsAction(24, activity))
            26 -> {
                // Same isBusy guard as kind 24, shared by both root tests so that only one runs at
                // a time.
                if (CellAnalysis2.isBusy) {
                    Toast.makeText(activity, "A test is already running.", 1).show()
                } else {
                    val sharedPreferences = activity.getSharedPreferences("brabevik", 0)
                    val padding = (16 * activity.resources.displayMetrics.density).toInt()
                    val offText = EditText(activity)
                    offText.setHint("Stay in airplane mode how many seconds?")
                    offText.setInputType(2)
                    // The field starts with "test_ad_off", or 15 when the key is missing. It is
                    // the dialog's only view, so the padding is set on the EditText itself instead
                    // of on a layout.
                    offText.setText(sharedPreferences.getInt("test_ad_off", 15).toString())
                    offText.setPadding(padding, padding / 2, padding, 0)
                    AlertDialog.Builder(activity).setTitle("Attach/Detach test (root)")
                            .setMessage("This toggles airplane mode ON then OFF automatically via root - a full Detach then Attach on the network. RRC is recorded the whole time if a capture is running.")
                            .setView(offText).setPositiveButton("Start", DialogClickHandler(offText, sharedPreferences, activity))
                            .setNegativeButton(if (CellAnalysis2.arabicUi) "\u0625\u0644\u063a\u0627\u0621" else "Cancel", null).show()
                }
            }
            27 -> activity.withLicense(SettingsAction(26, activity))
            // The auto speed dialog is reachable both directly through kind 21 and through
            // withLicense through this kind.
            28 -> activity.withLicense(SettingsAction(21, activity))
            else -> {
                val labels = arrayOf("Off", "Every 10 s", "Every 30 s", "Every 60 s", "Every 120 s")
                val values = intArrayOf(0, 10, 30, 60, 120)
                val index = values.indexOf(activity.mon.autoPingSec)
                // If mon.autoPingSec is not one of the values, "Off" is checked. Here the values
                // are seconds, not minutes as in kind 21, and the listener mode is 0.
                val checked = if (index < 0) 0 else index
                // A dialog's message hides its list of choices, so the explanation is a view below it.
                val note = TextView(activity)
                val padding = (16 * activity.resources.displayMetrics.density).toInt()
                note.setPadding(padding, padding / 2, padding, 0)
                note.text = "A light connectivity check (ping + jitter only, no download/upload) tagged with the current location - unlike the heavier speed test, this uses almost no data and can repeat every few seconds."
                AlertDialog.Builder(activity).setTitle("Auto ping test while recording")
                        .setView(note)
                        .setSingleChoiceItems(labels, checked, SettingsChoiceListener(activity, values, 0))
                        .setNegativeButton(if (CellAnalysis2.arabicUi) "\u0625\u0644\u063a\u0627\u0621" else "Cancel", null).show()
            }
        }
    }
}
