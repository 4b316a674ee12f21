package app.brabevik;

import com.example.brabevik.MainActivity;

/**
 * Result callback; kind 0 shows the AI explanation of a before/after or A/B comparison.
 */
public final class MainCallback extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final MainActivity activity;

    public MainCallback(int kind, MainActivity activity) {
        super(1);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
            default: {
                String answer = (String) value;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(answer, "it");
                // The answer (or the "AI error: ..." line) is shown in the copyable text dialog.
                this.activity.showTextDialog("AI explanation", answer, false, kotlin.collections.CollectionsKt.emptyList());
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
