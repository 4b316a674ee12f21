/*
 * Builds a text prompt from drive-test data, sends it to an AI service, and returns either the
 * answer or an "AI error" message. One Function0 class does two jobs, and the constructor that was
 * used picks which one through mode. Mode 0 asks a question about one recording's JSON summary.
 * Mode 1 explains a comparison text and adds the worst problem areas found from the monitor's
 * sites. invoke waits on the request with runBlocking, so it blocks whichever thread calls it
 * until the request finishes or fails.
 */
package app.brabevik;

import com.example.brabevik.MainActivity;

import java.util.List;

public final class AiAnswerTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    // 0 answers a question about one recording, 1 explains a comparison of two recordings
    public final int mode;
    /**
     * In mode 0 this is serialized into the prompt; in mode 1 it is the recording passed to the
     * problem finder.
     */
    public final DriveTestReport summary;
    public final MainActivity activity;
    /**
     * Holds the user's question in mode 0 and the already formatted comparison result in mode 1.
     */
    public final String text;
    public final String language;
    public final boolean compareOperators;

    /**
     * Only the position of activity separates this overload from the next one: here it comes
     * second and sets mode 1, while last position sets mode 0.
     */
    public AiAnswerTask(DriveTestReport summary, MainActivity activity, String text, String language, boolean compareOperators) {
        super(0);
        mode = 1;
        this.summary = summary;
        this.activity = activity;
        this.text = text;
        this.language = language;
        this.compareOperators = compareOperators;
    }

    public AiAnswerTask(DriveTestReport summary, String text, String language, boolean compareOperators, MainActivity activity) {
        super(0);
        mode = 0;
        this.summary = summary;
        this.text = text;
        this.language = language;
        this.compareOperators = compareOperators;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                DriveTestReport summary = this.summary;
                String q = this.text;
                String lang = this.language;
                boolean compare = this.compareOperators;
                // Dereferences summary so that a null summary fails here, before the prompt is
                // built.
                summary.getClass();
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(q, "question");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(lang, "lang");
                // Only "ar" gives Arabic; any other code, for example "fr", gives English.
                String answerLang = lang.equals("ar") ? "Arabic" : "English";

                String json = summary.toJson(compare);
                // The answer language is placed inside the instructions, and the JSON is appended
                // last, after the question.
                String prompt = ViewUtilsKt.newBuilderStrings(
                        "You are an experienced LTE/NR drive-test analyst. Answer the user's QUESTION using ONLY the measurement SUMMARY (JSON) of one Android drive-test recording below (serving-cell data only, no neighbour cells).\n" +
                                "Rules: rely only on the numbers present; if the data cannot answer the question, say so plainly; never invent values; give causes as hypotheses to verify; no markdown tables.\n" +
                                "Answer in ", answerLang, ", but keep technical terms (RSRP, RSRQ, SINR, PCI, EARFCN, handover, A3) in English. Be direct: answer the question first, then a short reason. Keep it under about 200 words unless the question needs more.\n" +
                                "QUESTION: ", q, "\n\nDATA (JSON):\n").append(json).toString();

                Setting response;
                try {
                    response = (Setting) kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE, new AiRequest(activity, prompt, null));
                } catch (Exception e) {
                    String msg = e.getMessage();
                    if (msg == null) {
                        msg = e.getClass().getSimpleName();
                    }
                    // The label is left null so the check below treats this like a failed response
                    // and reports the message.
                    response = new Setting(null, msg, "", true);
                }

                // A non-null label is the answer; otherwise value is read as the error text, or
                // "no response" if that is null too.
                String answer = response.label;
                if (answer == null) {
                    String error = response.value;
                    answer = "AI error: ".concat(error != null ? error : "no response");
                }

                // The question is echoed so the returned text can be shown alone.
                return "Q: " + q + "\n\n" + answer;
            }
            default: {
                MainActivity activity = this.activity;
                CellMonitor monitor = activity.monitor;
                // The activity's monitor must be set before this mode runs; otherwise this throws
                // an uninitialized-property error named "mon".
                if (monitor == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                List sites = monitor.sites;
                DriveTestReport d = this.summary;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(d, "d");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sites, "sites");

                List issues;
                try {
                    // A failed analysis becomes an empty list, so an explanation is still
                    // requested with the placeholder below.
                    issues = CoverageProblemFinder.analyzeWorstAreas(d, sites);
                } catch (Exception e) {
                    issues = kotlin.collections.CollectionsKt.emptyList();
                }

                // Lists at most five issues, one per line, each formatted by ListUtils.formatLine;
                // with eight issues only the first five appear.
                String challengesStr = issues.isEmpty() ? "(no clear problem clusters, or no tower file loaded)" : kotlin.collections.CollectionsKt.joinToString(kotlin.collections.CollectionsKt.take(issues, 5), "\n", "", "", -1, "...", ListUtils.formatLine);

                String result = this.text;
                String lang = this.language;
                boolean compare = this.compareOperators;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(result, "result");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(lang, "lang");

                String role;
                String mode;
                String ask;
                String defaultMode;
                // The default is the reverse of mode 0: only exactly "en" gives English, and any
                // other code, for example "fr", gets the Arabic prompt.
                if (!lang.equals("en")) {
                    defaultMode = "قبل/بعد ";
                    // This local mode hides the field, which is no longer needed at this point.
                    mode = compare ? "بين مشغّلين A و B " : defaultMode;
                    role = "أنت مهندس راديو (RF). حلّل هذه المقارنة ";
                    ask = "لاختبار قيادة على نفس الطريق، واكتب بالعربية باختصار (5 إلى 8 أسطر): ماذا تغيّر، وفي أي المقاطع كان الأسوأ، والسبب الهندسي الأرجح استنادا إلى المشاكل المرصودة، ثم توصية عملية واحدة. لا تُعِد سرد الأرقام كلها.";
                } else {
                    defaultMode = "before/after ";
                    mode = compare ? "operator A vs B " : defaultMode;
                    role = "You are an RF engineer. Explain this ";
                    ask = "drive-test comparison on the same route. Write concisely (5-8 lines): what changed, in which segments it was worst, the most likely engineering cause from the detected problems, then one practical recommendation. Do not just restate every number.";
                }

                // The three pieces read as one sentence, for example "You are an RF engineer.
                // Explain this operator A vs B drive-test comparison on the same route…".
                String prompt = ViewUtilsKt.concatThree(role, mode, ask) + "\n\n=== COMPARISON ===\n" + result +
                        "\n\n=== DETECTED PROBLEMS (later recording) ===\n" + challengesStr;

                Setting response;
                try {
                    response = (Setting) kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE, new ComparisonAiRequest(activity, prompt, null));
                } catch (Exception e) {
                    String msg = e.getMessage();
                    if (msg == null) {
                        msg = e.getClass().getSimpleName();
                    }
                    response = new Setting(null, msg, "", true);
                }

                String answer = response.label;
                if (answer == null) {
                    String error = response.value;
                    answer = "AI error: ".concat(error != null ? error : "no response");
                }

                // Unlike mode 0, the answer is returned without any prefix.
                return answer;
            }
        }
    }
}
