package app.brabevik;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.brabevik.MainActivity;

import java.util.List;

/**
 * Click listener for the "Apply" button of the band dialog.
 *
 * Reads the checked band from the RadioGroup, marks the items busy, shows the progress in the
 * status label and starts the command.
 */
public final class ApplyBandClickListener implements View.OnClickListener {
    public ApplyBandClickListener(RadioGroup rg, TextView tv, MainActivity mainActivity, List list, int i) {
        radioGroup = rg;
        statusView = tv;
        owner = mainActivity;
        all = list;
        mode = i;
    }

    public final RadioGroup radioGroup;
    public final TextView statusView;
    public final MainActivity owner;
    public final List all;
    public final int mode;

    @Override
    public final void onClick(View view) {
        // Radio button IDs are 1000 plus the band index. With nothing checked, the id is -1, which
        // gives -1001, and the BAND_NAMES lookup throws.
        int bandIdx = radioGroup.getCheckedRadioButtonId() - 1000;
        // Items are marked busy before the worker starts, so the dialog cannot start a second
        // command.
        MainActivity.setBusy(all, true);
        statusView.setText("Applying " + BandLocker.BAND_NAMES[bandIdx] + "…");
        owner.startWorker(new NetworkTypeCommand(mode, bandIdx), new TextUpdater(statusView, all, 1));
    }
}
