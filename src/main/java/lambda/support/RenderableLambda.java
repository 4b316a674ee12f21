/*
 * Base for suspend lambdas built on ContinuationImpl. The arity is fixed at 2, and toString
 * describes the lambda's function type when it has no completion, otherwise the continuation.
 */
package lambda.support;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public abstract class RenderableLambda extends ContinuationImpl implements FunctionBase {

    @Override
    public final int getArity() {
        return this.arity;
    }
    public final int arity;

    /**
     * completion is the continuation resumed when this one finishes; toString checks whether it is
     * present.
     */
    public RenderableLambda(Continuation completion) {
        super(completion);
        // Fixed at 2 and reported by getArity().
        this.arity = 2;
    }

    @Override
    public final String toString() {
        String renderLambdaToString;
        // Without a completion, describe the lambda by its function interface.
        if (getCompletion() == null) {
            // "kotlin.jvm.functions.Function2<…>" is rendered as "Function2<…>".
            renderLambdaToString = Reflection.renderLambdaToString(this);
            Intrinsics.checkNotNullExpressionValue(renderLambdaToString, "renderLambdaToString(...)");
        }
        else {
            // With a completion, the superclass's continuation description is used.
            renderLambdaToString = super.toString();
        }
        return renderLambdaToString;
    }
}
