/*
 * One-argument callback whose action is chosen by kind. Kinds 0 to 3 take a String result, treat
 * receiver as a MainActivity and argument as a String, and return Unit. Any other kind is a
 * predicate: receiver is a reference CellInfo2, argument is a band, and the result is a Boolean.
 */
package app.brabevik;

import android.widget.Toast;

import com.example.brabevik.MainActivity;

import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Pair;
import kotlin.text.StringsKt;
import kotlin.Unit;

public final class ModemCallback extends Lambda implements Function1 {
    public final int kind;
    public final Object receiver;
    public final Object argument;

    public ModemCallback(Object receiver, Object argument, int kind) {super(1);this.kind = kind; this.receiver = receiver; this.argument = argument;}

    @Override
    public final Object invoke(Object obj) {
        // Stays true unless the default branch finds a field that differs.
        boolean z = true;
        switch (this.kind) {
            case 0: {
                String answer = (String) obj;
                MainActivity mainActivity = (MainActivity) this.receiver;
                SurveyTask surveyTask = new SurveyTask(0, mainActivity, (String) this.argument);
                // The answer dialog gets one button, which runs a kind-0 SurveyTask with the same
                // argument string.
                List list = CollectionsKt.listOf(new Pair("Ask another question", surveyTask));
                int state = MainActivity.INITIAL_STATE;
                mainActivity.showTextDialog("Answer", answer, false, list);
                return Unit.INSTANCE;
            }
            case 1: {
                String result = (String) obj;
                MainActivity mainActivity = (MainActivity) this.receiver;
                // The result is a small protocol: "__ERR__" plus a message shows that message in a
                // long toast, and exactly "__OK__" opens the ask dialog with argument. Any other
                // string does nothing.
                if (result.startsWith("__ERR__")) {
                    Toast.makeText(mainActivity, StringsKt.removePrefix(result, "__ERR__"), 1).show();
                } else if (result.equals("__OK__")) {
                    MainActivity.showAskDialog(mainActivity, (String) this.argument);
                }
                break;
            }
            case 2: {
                String text = (String) obj;
                int state = MainActivity.INITIAL_STATE;
                MainActivity mainActivity = (MainActivity) this.receiver;
                // Tab 1 is selected, then a chat opens with the captured text and a title naming
                // argument.
                mainActivity.selectTab(1);
                MainActivity.startChat(mainActivity, "Raw capture (" + ((String) this.argument) + ")", text, false);
                break;
            }
            case 3: {
                String text = (String) obj;
                int state = MainActivity.INITIAL_STATE;
                MainActivity mainActivity = (MainActivity) this.receiver;
                mainActivity.selectTab(1);
                MainActivity.startChat(mainActivity, "Log-code survey (" + ((String) this.argument) + ")", text, false);
                break;
            }
            default: {
                CellInfo2 cellInfo2 = (CellInfo2) obj;
                CellInfo2 reference = (CellInfo2) this.receiver;
                // Name, azimuth, lat and lon are compared with the reference cell, but band is
                // compared with argument, not with the reference's band. Lat and lon must match
                // exactly: 59.91 and 59.910001 do not match.
                if (!Intrinsics.areEqual(cellInfo2.name, reference.name) || cellInfo2.azimuth != reference.azimuth || !Intrinsics.areEqual(cellInfo2.band, (Integer) this.argument) || cellInfo2.lat != reference.lat || cellInfo2.lon != reference.lon) {
                    z = false;
                }
                return z;
            }
        }
        // Kinds 1 to 3 break out of the switch and return Unit here.
        return Unit.INSTANCE;
    }
}
