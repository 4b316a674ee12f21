package app.brabevik;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Suspend block that asks Claude (Anthropic's messages API, through ClaudeClient) for one answer to
 * prompt with the given model; ModelCatalog.ask runs it on the IO dispatcher. The result is a
 * Setting: label = answer, value = error, unit = model, active = retryable.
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
        return ClaudeClient.request(this.$model, this.$apiKey, this.$prompt);
    }
}
