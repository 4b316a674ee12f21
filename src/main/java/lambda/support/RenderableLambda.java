package lambda.support;

import coroutine.context.Continuation;

import lambda.support.b_2;

import m.e_2;
import m.g_2;
import m.n_2;

public abstract class RenderableLambda extends b_2 implements e_2 {

    @Override
    public final int a() {
        return this.arity;
    }
    public final int arity;

    public RenderableLambda(Continuation completion) {
        super(completion);
        // Fixed at 2 and reported by a().
        this.arity = 2;
    }

    @Override
    public final String toString() {
        String renderLambdaToString;
        // Without a completion, describe the lambda by its function interface.
        if (a_3 == null) {
            n_2.a.getClass();
            renderLambdaToString = getClass().getGenericInterfaces()[0].toString();
            if (renderLambdaToString.startsWith("kotlin.jvm.functions.")) {
                // Drops the 21-character prefix: "kotlin.jvm.functions.Function2<…>" becomes
                // "Function2<…>".
                renderLambdaToString = renderLambdaToString.substring(21);
            }
            g_2.d(renderLambdaToString, "renderLambdaToString(...)");
        }
        else {
            // With a completion, the superclass text is used instead.
            renderLambdaToString = super.toString();
        }
        return renderLambdaToString;
    }
}
