/*
 * Sends a prompt to Gemini through CellAnalysis2.requestGemini and turns the reply into a Setting
 * of (answer text, error message, model used, retryable). The model name is normalized first. On a
 * 404 the model list is fetched, filtered to generateContent-capable "gemini" flash models without
 * excluded words, sorted, and the request is retried once with the first candidate. The usual
 * coroutine path runs invoke, which calls create to build a fresh copy holding the same model, key
 * and prompt, and then runs invokeSuspend.
 */
package app.brabevik;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

// Suspend block that asks Gemini for an answer. If the model is not found (404),
// it looks up the available flash models and retries with the first suitable one.
public final class GeminiRequest extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String $model;
    public final String $apiKey;
    public final String $prompt;

    /**
     * The arity of 2 matches Function2. The three strings are captured for each run.
     */
    public GeminiRequest(String model, String apiKey, String prompt, Continuation continuation) {
        super(2, continuation);
        this.$model = model;
        this.$apiKey = apiKey;
        this.$prompt = prompt;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((GeminiRequest) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        String apiKey = this.$apiKey;
        return new GeminiRequest(this.$model, apiKey, this.$prompt, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        String trimmedModel = StringsKt.trim(this.$model).toString();
        String message = "";
        // Surrounding spaces and a leading "models/" are removed, so " models/gemini-pro " becomes
        // "gemini-pro". An empty result falls back to "gemini-flash-latest".
        String model = StringsKt.removePrefix(trimmedModel, "models/");
        if (model.length() == 0) {
            model = "gemini-flash-latest";
        }
        HttpResponse response = CellAnalysis2.requestGemini(this.$apiKey, model, this.$prompt);
        // Only a 404 on the first request triggers the model lookup. Every other status goes
        // straight to the handling below.
        if (response.code == 404) {
            HttpResponse listResponse = CellAnalysis2.httpRequest("GET", GeminiClient.baseUrl + "/v1beta/models?pageSize=200", this.$apiKey, null);
            String fallbackModel = null;
            String firstModel = null;
            // If the list request does not return 2xx, no fallback is chosen and the original 404
            // response is kept.
            if (200 <= listResponse.code && listResponse.code < 300) {
                try {
                    JSONArray models = new JSONObject(listResponse.body).optJSONArray("models");
                    if (models != null) {
                        ArrayList candidates = new ArrayList();
                        int length = models.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject modelObject = models.getJSONObject(i);
                            String name = StringsKt.removePrefix(modelObject.optString("name"), "models/");
                            JSONArray methods = modelObject.optJSONArray("supportedGenerationMethods");
                            boolean supportsGenerate = false;
                            if (methods != null) {
                                int length2 = methods.length();
                                boolean found = false;
                                for (int i3 = 0; i3 < length2; i3++) {
                                    // The model qualifies if any listed method equals
                                    // "generateContent".
                                    if (Intrinsics.areEqual(methods.getString(i3), "generateContent")) {
                                        found = true;
                                    }
                                }
                                supportsGenerate = found;
                            }
                            String lowerCase = name.toLowerCase(Locale.ROOT);
                            List excluded = CollectionsKt.listOf(new String[]{"lite", "image", "tts", "live", "exp", "audio", "robotics", "embedding", "thinking"});
                            // For example, "gemini-2.0-flash" is kept, while
                            // "gemini-2.0-flash-lite" is rejected because it contains "lite".
                            if (supportsGenerate && lowerCase.startsWith("gemini") && StringsKt.contains(lowerCase, "flash", false)) {
                                if (excluded.isEmpty()) {
                                    candidates.add(name);
                                } else {
                                    // skip models whose name contains any of the excluded words
                                    Iterator it = excluded.iterator();
                                    while (true) {
                                        if (it.hasNext()) {
                                            if (StringsKt.contains(lowerCase, (String) it.next(), false)) {
                                                break;
                                            }
                                        } else {
                                            candidates.add(name);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // An empty candidate list gives null, which means no retry.
                        firstModel = (String) CollectionsKt.firstOrNull(CollectionsKt.sortedWith(candidates, new ChainedComparator(2, new KeyComparator(24))));
                    }
                } catch (Exception unused) {
                }
                fallbackModel = firstModel;
            }
            // The retry happens at most once, and only with a different model. model is updated so
            // that the result names the model that answered.
            if (fallbackModel != null && !fallbackModel.equals(model)) {
                HttpResponse retryResponse = CellAnalysis2.requestGemini(this.$apiKey, fallbackModel, this.$prompt);
                model = fallbackModel;
                response = retryResponse;
            }
        }
        int code = response.code;
        String body = response.body;
        if (200 <= code && code < 300) {
            String text = null;
            try {
                JSONArray candidates = new JSONObject(body).optJSONArray("candidates");
                if (candidates != null && candidates.length() != 0) {
                    // Only the first candidate is read. The "text" of all its parts is
                    // concatenated, and a blank result counts as no answer.
                    JSONObject candidate = candidates.getJSONObject(0);
                    StringBuilder sb = new StringBuilder();
                    JSONObject content = candidate.optJSONObject("content");
                    JSONArray parts = content != null ? content.optJSONArray("parts") : null;
                    if (parts != null) {
                        int length3 = parts.length();
                        int i5 = 0;
                        while (i5 < length3) {
                            sb.append(parts.getJSONObject(i5).optString("text", ""));
                            i5++;
                        }
                    }
                    text = sb.toString();
                    if (StringsKt.isBlank(text)) {
                        text = null;
                    }
                }
            } catch (Exception unused2) {
            }
            if (text != null) {
                return new Setting(text, null, model, false);
            }
            // A 2xx reply with no text is reported as blocked when promptFeedback has a non-empty
            // blockReason, and as "empty answer" otherwise. optString returns "" for a missing
            // key, so that case also leads to "empty answer".
            try {
                JSONObject feedback = new JSONObject(body).optJSONObject("promptFeedback");
                String blockReason = feedback != null ? feedback.optString("blockReason") : null;
                if (blockReason != null) {
                    message = blockReason;
                }
            } catch (Exception unused3) {
            }
            return new Setting(null, message.length() > 0 ? ViewUtilsKt.concatThree("the request was blocked (", message, ")") : "empty answer", model, false);
        }
        boolean hasMessage = true;
        // Code -1, 429 and any 5xx are marked retryable. Every other failure is not.
        boolean retryable = code == -1 || code == 429 || code >= 500;
        if (code == -1) {
            // A code of -1 means no HTTP status was received, and response.error is shown in
            // parentheses.
            message = ViewUtilsKt.appendTwoStrings(new StringBuilder("no connection ("), (String) response.error, ")");
        } else {
            String errorText = message;
            try {
                // The server's error.message is used when present, cut to 180 characters and
                // prefixed with ": ", then combined with "HTTP " and the code.
                JSONObject error = new JSONObject(body).optJSONObject("error");
                String errorMessage = error != null ? error.optString("message") : null;
                if (errorMessage != null) {
                    errorText = errorMessage;
                }
            } catch (Exception unused4) {
            }
            if (errorText.length() <= 0) {
                hasMessage = false;
            }
            if (hasMessage) {
                errorText = ": ".concat(StringsKt.take(errorText, 180));
            }
            message = ViewUtilsKt.concatStringIntString(code, "HTTP ", errorText);
        }
        // Hints are appended for 404 (model name) and for 400 or 403 (key or availability).
        if (code == 404) {
            message = message + " (model not found - change the model name in Report settings)";
        }
        if (code == 400 || code == 403) {
            message = message + " (check the API key and that the Gemini API is available for your account / region)";
        }
        return new Setting(null, message, model, retryable);
    }
}
