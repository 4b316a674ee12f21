/*
 * Dialog button listener that switches the host's AI setting: with mode 0 a click enables it, with
 * any other mode it disables it, so one class can back two buttons through the mode given at
 * construction.
 */
package app.brabevik;

import android.content.DialogInterface;

import com.example.brabevik.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ResultClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ActivityHost resultPresenter;

    public ResultClickListener(ActivityHost resultPresenter, int mode) {
        this.mode = mode;
        this.resultPresenter = resultPresenter;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int state = MainActivity.INITIAL_STATE;
        // The clicked button index is ignored and only the mode decides; only 0 is matched, so
        // every other mode, negative ones included, falls through to disabling.
        switch (this.mode) {
            case 0:
                ActivityHost presenter = this.resultPresenter;
                Intrinsics.checkNotNullParameter(presenter, "$rp");
                presenter.setAiEnabled(true);
                return;
            default:
                ActivityHost presenter2 = this.resultPresenter;
                Intrinsics.checkNotNullParameter(presenter2, "$rp");
                presenter2.setAiEnabled(false);
                return;
        }
    }
}
