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
    public int label;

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
        Object suspended = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (this.label) {
            case 0: {
                ResultKt.throwOnFailure(result);
                this.label = 1;
                Object answer = ask(this.$activity, this.$prompt, this);
                if (answer == suspended) {
                    return suspended;
                }
                return answer;
            }
            case 1:
                ResultKt.throwOnFailure(result);
                return result;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }

    /**
     * One AI answer for prompt from the provider saved in Report settings ("gemini", "openai" or
     * "claude"; any other name is asked as Gemini), the same choice the PDF report makes. Without a
     * saved key nothing is sent. May return COROUTINE_SUSPENDED; the answer then goes to
     * continuation.
     */
    public static Object ask(MainActivity activity, String prompt, Continuation continuation) {
        ActivityHost settings = new ActivityHost(activity);
        String provider = settings.provider();
        String key = settings.apiKey(provider);
        if (key == null || kotlin.text.StringsKt.isBlank(key)) {
            return new Setting(null, "no API key saved in Report settings", "", false);
        }
        String model = settings.model();
        if (provider.equals("openai")) {
            return OpenAiClient.analyze(model, key, prompt);
        }
        if (provider.equals("claude")) {
            return ModelCatalog.ask(key, model, prompt, continuation);
        }
        // GeminiRequest takes the key in its second place and the prompt in its third.
        return kotlinx.coroutines.BuildersKt.withContext(kotlinx.coroutines.Dispatchers.getIO(), new GeminiRequest(model, key, prompt, null), continuation);
    }
}
