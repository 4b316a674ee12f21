package app.brabevik;

import com.example.brabevik.MainActivity;

/**
 * Licensed action of the signalling screen's extra button; kind 15 opens the log-code survey
 * (root, 75 s): the "Which network now?" choice, whose pick starts SurveyTask 1.
 */
public final class SurveyAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final MainActivity activity;

    public SurveyAction(int kind, MainActivity activity) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 15:
            default: {
                MainActivity activity = this.activity;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
                // The same chooser as the analysis menu's "Log-code survey" entry.
                new MenuAction2(23, activity).invoke();
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
