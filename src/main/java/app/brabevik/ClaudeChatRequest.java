package app.brabevik;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suspend block that asks Claude (Anthropic Messages API) for one answer to prompt with the given
 * model. The result is a Setting: label = answer, value = error, unit = model, active = retryable.
 */
public final class ClaudeChatRequest extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String $model;
    public final String $apiKey;
    public final String $prompt;

    public ClaudeChatRequest(String model, String apiKey, String prompt, Continuation continuation) {
        super(2, continuation);
        this.$model = model;
        this.$apiKey = apiKey;
        this.$prompt = prompt;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ClaudeChatRequest) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ClaudeChatRequest(this.$model, this.$apiKey, this.$prompt, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        String model = StringsKt.trim(this.$model).toString();
        // An empty model setting falls back to the recommended model of ModelCatalog.
        if (model.length() == 0) {
            model = "claude-sonnet-5-5";
        }
        int code;
        String body;
        try {
            JSONObject request = new JSONObject()
                    .put("model", model)
                    .put("max_tokens", 4096)
                    .put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", this.$prompt)));
            HttpURLConnection conn = (HttpURLConnection) new URL("https://api.anthropic.com/v1/messages").openConnection();
            try {
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(120000);
                conn.setDoOutput(true);
                conn.setRequestProperty("content-type", "application/json; charset=utf-8");
                conn.setRequestProperty("x-api-key", this.$apiKey);
                conn.setRequestProperty("anthropic-version", "2023-06-01");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(request.toString().getBytes(kotlin.text.Charsets.UTF_8));
                } finally {
                    out.close();
                }
                code = conn.getResponseCode();
                InputStream in = code >= 200 && code < 400 ? conn.getInputStream() : conn.getErrorStream();
                if (in == null) {
                    body = "";
                } else {
                    try {
                        body = new String(kotlin.io.ByteStreamsKt.readBytes(in), kotlin.text.Charsets.UTF_8);
                    } finally {
                        in.close();
                    }
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // No answer at all: reported as no connection and marked retryable.
            String reason = e.getMessage();
            return new Setting(null, "no connection (" + (reason != null ? reason : e.getClass().getSimpleName()) + ")", model, true);
        }
        if (200 <= code && code < 300) {
            String text = null;
            try {
                // The answer is the text of all "text" blocks of the content, in order.
                JSONArray content = new JSONObject(body).optJSONArray("content");
                if (content != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < content.length(); i++) {
                        JSONObject block = content.getJSONObject(i);
                        if ("text".equals(block.optString("type"))) {
                            sb.append(block.optString("text", ""));
                        }
                    }
                    text = sb.toString();
                    if (StringsKt.isBlank(text)) {
                        text = null;
                    }
                }
            } catch (Exception ignored) {
            }
            if (text != null) {
                return new Setting(text, null, model, false);
            }
            return new Setting(null, "empty answer", model, false);
        }
        String message = "";
        try {
            JSONObject error = new JSONObject(body).optJSONObject("error");
            if (error != null) {
                message = error.optString("message", "");
            }
        } catch (Exception ignored) {
        }
        message = "HTTP " + code + (message.length() > 0 ? ": " + StringsKt.take(message, 180) : "");
        if (code == 401 || code == 403) {
            message = message + " (check the API key)";
        } else if (code == 404) {
            message = message + " (model not found - choose another model in Report settings)";
        }
        // Rate limits (429) and server errors, overload included (529), are worth a later retry.
        return new Setting(null, message, model, code == 429 || code >= 500);
    }
}
