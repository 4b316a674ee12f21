/*
 * Pairs an ok flag with a text; kind only changes the parameter name reported when text is null,
 * and both branches store the same two fields.
 */
package app.brabevik;

import kotlin.jvm.internal.Intrinsics;

public final class StatusMessage {
    public final boolean ok;
    public final String text;

    public StatusMessage(boolean ok, String text, int kind) {
        switch (kind) {
            case 1:
                Intrinsics.checkNotNullParameter(text, "text");
                this.ok = ok;
                this.text = text;
                return;
            default:
                Intrinsics.checkNotNullParameter(text, "msg");
                this.ok = ok;
                this.text = text;
                return;
        }
    }
}
