package app.brabevik;

import com.example.brabevik.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Suspend block of the question about one recording: sends prompt to the AI provider chosen in
 * Report settings, with its saved key and model. The result is a Setting: label = answer,
 * value = error, unit = model, active = retryable.
 */
public final class AiRequest extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity $activity;
    public final String $prompt;

    public AiRequest(MainActivity activity, String prompt, Continuation continuation) {
        super(2, continuation);
        this.$activity = activity;
        this.$prompt = prompt;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((AiRequest) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new AiRequest(this.$activity, this.$prompt, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        return ask(this.$activity, this.$prompt);
    }

    /**
     * One AI answer for prompt from the provider saved in Report settings ("gemini", "openai" or
     * "claude"; any other name is asked as Gemini), with its saved key and model: the same choice
     * the PDF report makes. Without a saved key nothing is sent. Blocking: the AI tasks call it on
     * their worker thread.
     */
    public static Setting ask(MainActivity activity, String prompt) {
        ActivityHost settings = new ActivityHost(activity);
        String provider = settings.provider();
        String key = settings.apiKey(provider);
        if (key == null || kotlin.text.StringsKt.isBlank(key)) {
            return new Setting(null, "no API key saved in Report settings", "", false);
        }
        String model = settings.model();
        if (provider.equals("openai")) {
            return OpenAiClient.INSTANCE.analyze(model, key, prompt);
        }
        if (provider.equals("claude")) {
            return ClaudeClient.request(model, key, prompt);
        }
        return GeminiClient.INSTANCE.analyze(model, key, prompt);
    }
}
