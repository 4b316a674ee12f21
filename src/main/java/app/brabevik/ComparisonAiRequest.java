package app.brabevik;

import com.example.brabevik.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Suspend block of the AI explanation of a before/after or A/B comparison: sends prompt to the AI
 * provider chosen in Report settings (see AiRequest.ask). The result is a Setting: label = answer,
 * value = error, unit = model, active = retryable.
 */
public final class ComparisonAiRequest extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity $activity;
    public final String $prompt;

    public ComparisonAiRequest(MainActivity activity, String prompt, Continuation continuation) {
        super(2, continuation);
        this.$activity = activity;
        this.$prompt = prompt;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ComparisonAiRequest) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ComparisonAiRequest(this.$activity, this.$prompt, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        return AiRequest.ask(this.$activity, this.$prompt);
    }
}
