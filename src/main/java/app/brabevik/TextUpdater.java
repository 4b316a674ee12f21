package app.brabevik;

import android.widget.TextView;

import com.example.brabevik.MainActivity;

import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Callback that writes the given string to the text view and then marks the rows usable again
// through MainActivity.setBusy. Every mode does the same.
public final class TextUpdater extends Lambda implements Function1 {
    /**
     * Every mode runs the same code, so mode only tells instances apart.
     */
    public final int mode;
    public final TextView textView;
    public final List rows;

    public TextUpdater(TextView textView, List list, int i) {
        super(1);
        this.mode = i;
        this.textView = textView;
        this.rows = list;
    }

    /**
     * The argument must be a non-null String, since the cast fails on anything else. The text is
     * set before setBusy, so the controls come back after the new text is in place, with false as
     * the flag. rows is passed through as given, with no copy here.
     */
    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0: {
                String text = (String) obj;
                Intrinsics.checkNotNullParameter(text, "it");
                this.textView.setText(text);
                MainActivity.setBusy(this.rows, false);
                return Unit.INSTANCE;
            }
            case 1: {
                String text = (String) obj;
                Intrinsics.checkNotNullParameter(text, "it");
                this.textView.setText(text);
                MainActivity.setBusy(this.rows, false);
                return Unit.INSTANCE;
            }
            case 2: {
                String text = (String) obj;
                Intrinsics.checkNotNullParameter(text, "it");
                this.textView.setText(text);
                MainActivity.setBusy(this.rows, false);
                return Unit.INSTANCE;
            }
            case 3: {
                String text = (String) obj;
                Intrinsics.checkNotNullParameter(text, "it");
                this.textView.setText(text);
                MainActivity.setBusy(this.rows, false);
                return Unit.INSTANCE;
            }
            case 4: {
                String text = (String) obj;
                Intrinsics.checkNotNullParameter(text, "it");
                this.textView.setText(text);
                MainActivity.setBusy(this.rows, false);
                return Unit.INSTANCE;
            }
            case 5: {
                String text = (String) obj;
                Intrinsics.checkNotNullParameter(text, "it");
                this.textView.setText(text);
                MainActivity.setBusy(this.rows, false);
                return Unit.INSTANCE;
            }
            case 6: {
                String text = (String) obj;
                Intrinsics.checkNotNullParameter(text, "it");
                this.textView.setText(text);
                MainActivity.setBusy(this.rows, false);
                return Unit.INSTANCE;
            }
            case 7: {
                String text = (String) obj;
                Intrinsics.checkNotNullParameter(text, "it");
                this.textView.setText(text);
                MainActivity.setBusy(this.rows, false);
                return Unit.INSTANCE;
            }
            case 8: {
                String text = (String) obj;
                Intrinsics.checkNotNullParameter(text, "it");
                this.textView.setText(text);
                MainActivity.setBusy(this.rows, false);
                return Unit.INSTANCE;
            }
            default: {
                String text = (String) obj;
                Intrinsics.checkNotNullParameter(text, "it");
                this.textView.setText(text);
                MainActivity.setBusy(this.rows, false);
                return Unit.INSTANCE;
            }
        }
    }
}
