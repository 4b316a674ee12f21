package app.brabevik;

/**
 * Line callback for reading a process's output; kind 0 appends each line and a newline to out.
 */
public final class LineCollector extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final StringBuilder out;
    public final int kind;

    public LineCollector(StringBuilder out, int kind) {
        super(1);
        this.out = out;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
            default: {
                String line = (String) value;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(line, "it");
                this.out.append(line);
                this.out.append('\n');
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
