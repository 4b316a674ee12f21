package app.brabevik;

import android.content.DialogInterface;

/**
 * Holds no state, so one instance can serve any number of dialogs.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Nothing to do when the dialog is dismissed.
    }
}
