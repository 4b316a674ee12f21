/*
 * Resumes CellMath.analyze after a suspension. It stores the resumed value in result, sets the top
 * bit of suspendState, and calls analyze again with itself as the continuation and null for the
 * other two arguments.
 */
package app.brabevik;

/**
 * Continuation that resumes {@link CellMath#analyze} at its suspension point.
 */
public final class SuspendContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public F.c_2 callerFrame;
    public Object result;
    public int suspendState;
    public final CellMath delegate;

    public SuspendContinuation(CellMath cellMath, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.delegate = cellMath;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.result = value;
        this.suspendState |= Integer.MIN_VALUE;
        return this.delegate.analyze(null, this, null);
    }
}
