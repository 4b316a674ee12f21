package app.brabevik;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.brabevik.MainActivity;


import java.util.List;

/**
 * A single dialog listener for three actions. Mode 0 saves drive settings, mode 1 saves them and
 * sends a test file, and any other mode locks a cell.
 */
public final class LockButtonListener implements DialogInterface.OnClickListener {
    public final Object arg0;
    public final MainActivity arg1;
    public final Object arg2;
    public final Object arg3;
    public final int mode;
    public final Object arg4;

    /**
     * The cell-lock form always sets mode 2, so onClick takes the default branch. arg0..arg4 hold
     * different types depending on the constructor, and onClick casts them to match the mode.
     */
    public LockButtonListener(TextView status, MainActivity a, List all,
                              Integer arfcn, Integer pci) { this.mode = 2; this.arg0 = status; this.arg1 = a; this.arg2 = all;
        arg3 = arfcn; arg4 = pci; }

    /**
     * The settings form, where mode 0 or 1 chooses between save and save-and-send.
     */
    public LockButtonListener(MainActivity a, ActivityHost rp, CheckBox on,
                              EditText urlEd, EditText tokEd, int mode) { this.mode = mode; this.arg1 = a; this.arg0 = rp; this.arg2 = on; arg3 = urlEd; arg4 = tokEd; }

    @Override
    public final void onClick(DialogInterface d, int w) {
        switch (mode) {
            case 0: MainActivity.saveDriveSettings((ActivityHost) arg0, (CheckBox) arg2, (EditText) arg3, (EditText) arg4);
                Toast.makeText(arg1, CellAnalysis2.arabicUi ? "حُفظ" : "Saved", Toast.LENGTH_SHORT).show();
                break;
            case 1: MainActivity.saveDriveSettings((ActivityHost) arg0, (CheckBox) arg2, (EditText) arg3, (EditText) arg4);
                    Toast.makeText(arg1, CellAnalysis2.arabicUi ? "إرسال ملف اختبار صغير..." : "Sending a small test file...", Toast.LENGTH_SHORT).show();
                    // Runs on its own thread so the click handler returns at once.
                    new Thread(new TaskRunnable((ActivityHost) arg0, arg1, 5)).start();
                break;
            default:
                MainActivity.setBusy((List) arg2, true);
                    ((TextView) arg0).setText("Locking cell…");
                    arg1.startWorker(new BackgroundTask2(arg1, (Integer) arg3, (Integer) arg4, 1), new TextUpdater((TextView) arg0, (List) arg2, 6));
        }
    }
}
