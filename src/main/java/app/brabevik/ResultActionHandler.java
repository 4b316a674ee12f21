package app.brabevik;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

/**
 * Result callback whose kind picks what is done with the text: 23 the saved comparison PDF,
 * 24 to 27 the tower-file audits (CellReport modes 1 to 4), 28 a step of the Attach/Detach test and
 * 29 its final result.
 */
public final class ResultActionHandler extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final MainActivity activity;

    public ResultActionHandler(int kind, MainActivity activity) {
        super(1);
        this.kind = kind;
        this.activity = activity;
    }

    /** Same as invoke; the Attach/Detach dialog calls it for its "already running" message. */
    public final void show(String text) {
        invoke(text);
    }

    @Override
    public final Object invoke(Object value) {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 23: {
                String result = (String) value;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(result, "it");
                // ReportTask encodes a saved PDF as "@PDF@" + file name + "@" + uri; anything
                // else is an error message.
                if (!result.startsWith("@PDF@")) {
                    Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                    return kotlin.Unit.INSTANCE;
                }
                String rest = result.substring(5);
                int at = rest.indexOf('@');
                String fileName = at >= 0 ? rest.substring(0, at) : rest;
                Uri uri = at >= 0 ? Uri.parse(rest.substring(at + 1)) : null;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("PDF saved")
                        .setMessage("Downloads/BrabeVik/" + fileName)
                        .setNegativeButton(CellAnalysis2.arabicUi ? "\u0625\u063a\u0644\u0627\u0642" : "Close", null);
                // AlertClickHandler's default kind opens the uri in a PDF viewer.
                if (uri != null) {
                    builder.setPositiveButton("Open", new AlertClickHandler(activity, uri, 4));
                }
                builder.show();
                return kotlin.Unit.INSTANCE;
            }
            case 24: {
                String text = (String) value;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "it");
                activity.showTextDialog("PCI audit of the tower file", text, false, kotlin.collections.CollectionsKt.emptyList());
                return kotlin.Unit.INSTANCE;
            }
            case 25: {
                String text = (String) value;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "it");
                activity.showTextDialog("PCI re-plan suggestion", text, false, kotlin.collections.CollectionsKt.emptyList());
                return kotlin.Unit.INSTANCE;
            }
            case 26: {
                String text = (String) value;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "it");
                activity.showTextDialog("Azimuth overlap audit", text, false, kotlin.collections.CollectionsKt.emptyList());
                return kotlin.Unit.INSTANCE;
            }
            case 27: {
                String text = (String) value;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "it");
                // The prediction has just replaced the analysis layer, so the map is redrawn and
                // shown before the text, as the report says.
                View mapView = activity.mapView;
                if (mapView == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mapView");
                    throw null;
                }
                mapView.invalidate();
                activity.selectTab(1);
                activity.showTextDialog("Coverage gap / overlap prediction", text, true, kotlin.collections.CollectionsKt.emptyList());
                return kotlin.Unit.INSTANCE;
            }
            case 28: {
                String text = (String) value;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "s");
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                return kotlin.Unit.INSTANCE;
            }
            case 29:
            default: {
                // A null text means the test ran to its end without a message of its own.
                String text = (String) value;
                Toast.makeText(activity, text != null ? text : "Attach/Detach test done.", Toast.LENGTH_LONG).show();
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
