package app.brabevik;

/**
 * Continuation that resumes {@link CellMath#analyze} at its suspension point.
 */
public final class SuspendContinuation extends g.b_2 {
    public F.c_2 callerFrame;
    public Object result;
    public int suspendState;
    public final CellMath delegate;

    public SuspendContinuation(CellMath cellMath, e.d_2 continuation) {
        super(continuation);
        this.delegate = cellMath;
    }

    @Override
    public final Object j(Object value) {
        this.result = value;
        // Setting the sign bit marks this continuation as resumed before analyze is re-entered
        // with the stored result.
        this.suspendState |= Integer.MIN_VALUE;
        return this.delegate.analyze(null, this, null);
    }
}
