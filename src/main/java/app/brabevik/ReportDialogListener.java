/*
 * Handles a button press in a report dialog by acting on the MainActivity, URI and name given at
 * construction, with mode alone picking the action. Mode 0 stores the URI and name on the activity
 * and opens the picker. Other modes pass the URI as a string, together with the name, to
 * CellAnalysis2.startReportService and then show a long toast.
 */
package app.brabevik;

import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import com.example.brabevik.MainActivity;
import com.example.brabevik.ReportService;

/**
 * Dialog actions for a report: mode 0 remembers the URI and name and opens the document picker,
 * other modes start creating the report in the background.
 */
public final class ReportDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Uri uri;
    public final String name;

    /**
     * The mode is the last parameter, after the data it acts on.
     */
    public ReportDialogListener(MainActivity mainActivity, Uri uri, String str, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.uri = uri;
        this.name = str;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The clicked button index is never read, so the listener acts the same way for any
        // button.
        switch (this.mode) {
            case 0: {
                int initialState = MainActivity.INITIAL_STATE;
                MainActivity mainActivity = this.activity;
                // These checks throw if the activity, URI or name is null, so a listener built
                // with a null one fails only when clicked.
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                Uri uri = this.uri;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(uri, "$uri");
                String reportName = this.name;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(reportName, "$nm");
                // The URI and name are set on the activity before openDocumentPicker runs, so they
                // are already in place when the picker opens.
                mainActivity.pendingUri = uri;
                mainActivity.lastChatQuery = reportName;
                int level = mainActivity.alertLevel;
                // The activity's current alertLevel is passed as the picker argument.
                mainActivity.openDocumentPicker(level);
                return;
            }
            default: {
                int initialState = MainActivity.INITIAL_STATE;
                MainActivity mainActivity = this.activity;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                Uri uri = this.uri;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(uri, "$uri");
                String reportName = this.name;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(reportName, "$nm");
                int serviceState = ReportService.INIT_MARKER;
                String uriText = uri.toString();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(uriText, "toString(...)");
                CellAnalysis2.startReportService(mainActivity, uriText, reportName);
                // A duration of 1 is Toast.LENGTH_LONG; the toast shows right after the start call
                // returns.
                Toast.makeText(mainActivity, "Creating the report in the background...", 1).show();
                return;
            }
        }
    }
}
