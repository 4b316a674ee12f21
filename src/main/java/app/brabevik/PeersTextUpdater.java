package app.brabevik;

import android.widget.TextView;

import java.util.List;

public final class PeersTextUpdater extends m.h_2 implements l.p_2 {
    public final TextView view;

    public PeersTextUpdater(TextView view) {
        super(2);
        this.view = view;
    }

    /**
     * Being offline overrides the peer list. When online, an empty list shows a waiting hint;
     * otherwise the list is formatted with a newline separator.
     */
    @Override
    public final Object g(Object connected, Object peerList) {
        boolean online = (Boolean) connected;
        List peers = (List) peerList;
        m.g_2.e(peers, "peers");
        String text;
        String peersText;
        if (online) {
            if (peers.isEmpty()) {
                peersText = "Waiting for the other phone (type the same code there, open this same screen)...";
            } else {
                peersText = c.h_2.F(peers, "\n", null, null, ValueFormatter.LOG_ENTRY_LABEL, 30);
            }

            text = peersText;
        } else {
            text = "No connection to the server.";
        }

        this.view.setText(text);
        return b.h_2.c;
    }
}
