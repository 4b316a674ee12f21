/*
 * Shows connection state and the peer list in one TextView. When offline it shows a fixed
 * no-server message whatever the list holds. When online with no peers it shows a waiting hint.
 * Otherwise it lists the peers one per line, each formatted by ValueFormatter.LOG_ENTRY_LABEL.
 */
package app.brabevik;

import android.widget.TextView;

import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class PeersTextUpdater extends Lambda implements Function2 {
    public final TextView view;

    public PeersTextUpdater(TextView view) {
        super(2);
        this.view = view;
    }

    @Override
    public final Object invoke(Object connected, Object peerList) {
        boolean online = (Boolean) connected;
        List peers = (List) peerList;
        Intrinsics.checkNotNullParameter(peers, "peers");
        String text;
        String peersText;
        if (online) {
            if (peers.isEmpty()) {
                peersText = "Waiting for the other phone (type the same code there, open this same screen)...";
            } else {
                // A limit of -1 means no truncation, so the "..." marker is never used.
                peersText = CollectionsKt.joinToString(peers, "\n", "", "", -1, "...", ValueFormatter.LOG_ENTRY_LABEL);
            }

            text = peersText;
        } else {
            text = "No connection to the server.";
        }

        this.view.setText(text);
        return Unit.INSTANCE;
    }
}
