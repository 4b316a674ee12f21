package com.example.brabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.brabevik.ActivityHost;
import app.brabevik.ClaudeClient;
import app.brabevik.GeminiClient;
import app.brabevik.OpenAiClient;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.AiStandIn;

/** The AI jobs (114-116) and the AI steps of 33, 35, 55, 56 and 73. */
@RunWith(RobolectricTestRunner.class)
public class AiJobsTest {
    private AiStandIn ai;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new ReportJobsTest.KeyStoreStandIn());
        }
        ai = AiStandIn.start();
        GeminiClient.baseUrl = ai.baseUrl();
        OpenAiClient.baseUrl = ai.baseUrl();
        ClaudeClient.baseUrl = ai.baseUrl();
        prefs().edit().putString("ui_lang", "en").commit();
        activity = AppHarness.start();
    }

    @After
    public void tearDown() {
        ai.stop();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("brabevik", Context.MODE_PRIVATE);
    }

    /** Job 35: Report settings: provider, key, model, AI on with consent; then Remove key. */
    @Test
    public void reportSettingsSaveKeyConsentAndRemove() throws Exception {
        openMenu("Recordings & reports", "Report settings (PDF / AI provider)");
        AlertDialog settings = latestAlert();
        java.util.List<View> views = views(settings.getWindow().getDecorView());
        Spinner provider = null;
        EditText key = null;
        EditText model = null;
        CheckBox aiBox = null;
        for (View v : views) {
            if (v instanceof Spinner && "Gemini (Google)".equals(((Spinner) v).getAdapter().getItem(0))) provider = (Spinner) v;
            if (v instanceof EditText && ((EditText) v).getInputType() == 129) key = (EditText) v;
            if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).startsWith("Model")) model = (EditText) v;
            if (v instanceof CheckBox && ((CheckBox) v).getText().toString().startsWith("AI analysis")) aiBox = (CheckBox) v;
        }
        provider.setSelection(1);
        ShadowLooper.idleMainLooper();
        key.setText("sk-typed-key");
        model.setText("gpt-test");
        aiBox.setChecked(true);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog consent = latestAlert();
        assertEquals("Send data to OpenAI?", shadowOf(consent).getTitle().toString());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ActivityHost host = new ActivityHost(activity);
        assertTrue(prefs().getBoolean("ai_on", false));
        assertEquals("openai", host.provider());
        assertEquals("gpt-test", host.model());
        assertEquals("sk-typed-key", host.apiKey("openai"));

        openMenu("Recordings & reports", "Report settings (PDF / AI provider)");
        latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("API key removed for this provider", ShadowToast.getTextOfLatestToast());
        assertNull(host.apiKey("openai"));
        assertFalse(prefs().getBoolean("ai_on", true));
    }


    /** Jobs 55 and 115: a question about a picked recording, then "Ask another question". */
    @Test
    public void askAboutRecordingThenFollowUp() throws Exception {
        new ActivityHost(activity).saveApiKey("typed-gemini-key", "gemini");
        openMenu("Analysis & planning", "Ask a question about a recording (AI)");
        pickFile(recording("trip.csv"));
        waitFor(() -> latestAlert() != null && "Ask about trip.csv".equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        AlertDialog ask = latestAlert();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Type a question.", ShadowToast.getTextOfLatestToast());

        editText(ask).setText("Where is coverage weakest?");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Answer".equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        AlertDialog answer = latestAlert();
        String text = texts(answer);
        assertTrue(text, text.contains("Q: Where is coverage weakest?"));
        assertTrue(text, text.contains("Stand-in Gemini answer from model gemini-flash-latest"));
        assertTrue(ai.prompts().get(0).contains("QUESTION: Where is coverage weakest?"));

        clickText(answer.getWindow().getDecorView(), "Ask another question");
        AlertDialog again = latestAlert();
        assertEquals("Ask about trip.csv", String.valueOf(shadowOf(again).getTitle()));
        editText(again).setText("And the best band?");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(latestAlert()).contains("Q: And the best band?"));
        assertTrue(texts(latestAlert()).contains("Stand-in Gemini answer"));
        assertEquals(2, ai.prompts().size());
    }

    /** Job 114: the PDF report with AI on; an unknown Gemini model falls back through the model list. */
    @Test
    @Config(shadows = AnalysisJobsTest.PdfDocumentShadow.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfReportWithAiAnalysis() throws Exception {
        ActivityHost host = new ActivityHost(activity);
        host.saveApiKey("typed-gemini-key", "gemini");
        host.saveModel("gemini-0.9-retired");
        host.setAiEnabled(true);
        openMenu("Recordings & reports", "Create PDF report from a recording");
        pickFile(recording("drive.csv"));
        AlertDialog choice = latestAlert();
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReportService.class.getName(), service.getComponent().getClassName());
        org.robolectric.Robolectric.buildService(ReportService.class, service).create().startCommand(0, 1);
        android.app.NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        waitFor(() -> shadowOf(nm).getNotification(3) != null);
        android.app.Notification n = shadowOf(nm).getNotification(3);
        String text = String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        assertEquals(text, "BrabeVik report ready", String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));
        assertTrue(text, text.startsWith("brabevik_report_") && text.contains(".pdf (with AI analysis)"));
        // The model that answered (the list's fallback) is saved, no retry is kept.
        assertEquals("gemini-flash-latest", host.model());
        assertNull(prefs().getString("ai_pending_retry", null));
        assertTrue(ai.prompts().get(0).length() > 0);
        assertEquals(1, ai.prompts().size());
    }

    /** Job 116: the capture text of a log-code survey (root) opens in the chat dialog, with Share. */
    @Test
    public void logCodeSurveyTextOpensInChat() throws Exception {
        // The APK's bundled diag tool, which the rooted-shell stand-in (stubs/su) answers for.
        File lib = new File(activity.getFilesDir().getParentFile(), "lib");
        lib.mkdirs();
        new File(lib, "libnmdiag.so").createNewFile();
        activity.getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
        openMenu("Analysis & planning", "Log-code survey for 2G / 3G (root, 75 s)");
        pickItem("4G / other");
        waitFor(() -> latestAlert() != null && "Log-code survey (other)".equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        AlertDialog chat = latestAlert();
        assertEquals("Log-code survey (other)", String.valueOf(shadowOf(chat).getTitle()));
        String shown = "";
        for (View v : views(chat.getWindow().getDecorView())) {
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("LOG-CODE SURVEY")) shown = ((TextView) v).getText().toString();
        }
        assertTrue(shown, shown.startsWith("LOG-CODE SURVEY (other, 75 s, codes 0xB000-0xBFFF)"));
        clickText(chat.getWindow().getDecorView(), "Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("LOG-CODE SURVEY (other"));
    }

    /** Job 33 (AI part): a recorded trip goes to an AI app with the analysis prompt; none yet: a toast. */
    @Test
    public void sendRecordingToAiApp() throws Exception {
        openMenu("Recordings & reports", "Send a recording to an AI app");
        assertEquals("Record a trip first (START REC ... STOP REC)", ShadowToast.getTextOfLatestToast());
        clickText(activity.getWindow().getDecorView(), "START REC");
        AppHarness.idle(3);
        clickText(activity.getWindow().getDecorView(), "STOP REC");
        AppHarness.idle(1);
        Uri recorded = activity.mon.uri;
        assertNotNull(recorded);
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        openMenu("Recordings & reports", "Send a recording to an AI app");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/csv", sent.getType());
        assertEquals(recorded, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("LTE/NR"));
    }

    /** Jobs 56 and 73 (AI part): the AI explanation of a before/after comparison. */
    @Test
    public void comparisonAiExplanation() throws Exception {
        new ActivityHost(activity).saveApiKey("typed-gemini-key", "gemini");
        AnalysisJobsTest.menu(activity, "Analysis & planning", "Before / after");
        AnalysisJobsTest.pick(activity, AnalysisJobsTest.file("before.csv", AnalysisJobsTest.drive()),
                AnalysisJobsTest.file("after.csv", AnalysisJobsTest.drive().replace(",-4,", ",3,")));
        waitFor(() -> latestAlert() != null && "Before / after".equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        clickText(latestAlert().getWindow().getDecorView(), "AI explanation");
        waitFor(() -> "AI explanation".equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        String text = texts(latestAlert());
        assertTrue(text, text.contains("Stand-in Gemini answer from model gemini-flash-latest"));
        String prompt = ai.prompts().get(ai.prompts().size() - 1);
        assertTrue(prompt, prompt.contains("=== COMPARISON ===\nBefore: before (") && prompt.contains("=== DETECTED PROBLEMS"));
    }

    // ------------------------------------------------------------- helpers

    /** A short recording as the app writes it: 20 LTE rows along a street. */
    private static File recording(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        StringBuilder sb = new StringBuilder("time,lat,lon,acc_m,network,tech,operator,pci,earfcn,band,rsrp,rsrq,sinr,event\n");
        long t = 1765000000000L;
        for (int i = 0; i < 20; i++) {
            sb.append(t + i * 1000L).append(',').append(59.9139 + i * 0.0002).append(",10.7522,5,LTE,LTE,Telia,")
                .append(i < 10 ? 123 : 301).append(",1300,3,").append(-85 - i * 2).append(",-10,").append(12 - i).append(",\n");
        }
        java.nio.file.Files.write(f.toPath(), sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return f;
    }

    /** Hands the picked file to the picker the app opened. */
    private void pickFile(File file) {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no picker opened", asked);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
    }

    private static EditText editText(Dialog d) {
        for (View v : views(d.getWindow().getDecorView())) if (v instanceof EditText) return (EditText) v;
        throw new AssertionError("no input");
    }

    private static String texts(Dialog d) {
        return d == null ? "" : String.join("\n", AppHarness.texts(d.getWindow().getDecorView()));
    }

    private void openMenu(String... path) throws Exception {
        clickText(activity.getWindow().getDecorView(), "\u2630");
        for (String item : path) {
            pickItem(item);
        }
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pickItem(String label) {
        AlertDialog d = latestAlert();
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).equals(label)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    private static void clickText(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view " + text);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static java.util.List<View> views(View root) {
        java.util.List<View> out = new java.util.ArrayList<>();
        java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>();
        todo.add(root);
        while (!todo.isEmpty()) {
            View v = todo.poll();
            out.add(v);
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
            }
        }
        return out;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }
}
