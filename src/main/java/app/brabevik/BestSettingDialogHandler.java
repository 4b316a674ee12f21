/*
 * Builds and shows an alert dialog for the given profile when it is invoked with a text. The title
 * is the profile's label and the message is that text. A Close button is always added. A positive
 * button that passes the profile and the held SpeedResult to a DialogClickHandler (variant 3) is
 * added only when a result differs from the profile.
 */
package app.brabevik;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.example.brabevik.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/** Shows the best setting for a profile, with an option to apply it. */
public final class BestSettingDialogHandler extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final MainActivity activity;
    public final CellInfo2 profile;
    /**
     * Read only inside invoke, so whatever the holder contains when the dialog is built decides
     * whether the apply button appears.
     */
    public final Ref.ObjectRef resultHolder;

    public BestSettingDialogHandler(MainActivity activity2, CellInfo2 profile2, Ref.ObjectRef resultHolder2) {
        super(1);
        this.activity = activity2;
        this.profile = profile2;
        this.resultHolder = resultHolder2;
    }

    @Override
    public final Object invoke(Object obj) {
        String text = (String) obj;
        Intrinsics.checkNotNullParameter(text, "text");
        AlertDialog.Builder message = new AlertDialog.Builder(this.activity)
                .setTitle((CellAnalysis2.arabicUi ? "\u0623\u0641\u0636\u0644 \u0636\u0628\u0637 \u0644\u0640 " : "Best setting for ")
                        + this.profile.label()).setMessage(text);
        message.setNegativeButton(CellAnalysis2.arabicUi ? "\u0625\u063a\u0644\u0627\u0642" : "Close", (DialogInterface.OnClickListener) null);
        SpeedResult speedResult = (SpeedResult) this.resultHolder.element;
        // Apply is offered only when a result exists and at least one of download, upload or ping
        // differs from the profile's azimuth, power or gain; a null result or an exact match on
        // all three leaves only Close.
        if (speedResult != null && (speedResult.download != this.profile.azimuth || speedResult.upload != this.profile.power || speedResult.ping != this.profile.gain)) {
            String str = CellAnalysis2.arabicUi ? "\u0637\u0628\u0651\u0642 \u0648\u062d\u0627\u0643\u0650" : "Apply and simulate";
            MainActivity activity2 = this.activity;
            CellInfo2 profile2 = this.profile;
            message.setPositiveButton(str, new DialogClickHandler(activity2, profile2, speedResult, 3));
        }
        message.show();
        return kotlin.Unit.INSTANCE;
    }
}
