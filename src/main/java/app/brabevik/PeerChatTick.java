package app.brabevik;

import android.os.Build;
import android.os.Handler;
import android.widget.EditText;
import android.widget.TextView;

import com.example.brabevik.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * Repeating tick of the pairing page: while it runs and a code is entered, it shows this
 * phone's reading, starts the background threads that send it and refresh the peer list,
 * and then schedules itself again after two seconds.
 */
public final class PeerChatTick implements java.lang.Runnable {
        public final Ref.BooleanRef running;
        public final EditText codeInput;
        public final MainActivity activity;
        public final TextView youView;
        public final Handler handler;
        public final Ref.ObjectRef tick;
        public final TextView peerView;

        public PeerChatTick(Ref.BooleanRef running, EditText codeInput, MainActivity activity,
                            TextView youView, Handler handler, Ref.ObjectRef tick,
                            TextView peerView) {
            this.running  = running;
            this.codeInput = codeInput;
            this.activity  = activity;
            this.youView   = youView;
            this.handler   = handler;
            this.tick      = tick;
            this.peerView  = peerView;
        }

        @Override
        public final void run() {
            final Ref.BooleanRef     running = this.running;
            final EditText  codeInput = this.codeInput;
            final MainActivity activity = this.activity;
            final TextView  youView  = this.youView;
            final Handler   handler  = this.handler;
            final Ref.ObjectRef     tick = this.tick;
            final TextView peerView = this.peerView;

            // Once running.element is false, the tick returns before postDelayed. This is what ends the
            // loop, since it does not reschedule itself.
            if (!running.element) {
                return;
            }
            String pairCode = StringsKt.trim(codeInput.getText().toString()).toString();
            if (!StringsKt.isBlank(pairCode)) {
                // monitor must be initialised before the first tick that has a code entered.
                // Otherwise this throws.
                if (activity.monitor == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                LiveSnap snap       = activity.monitor.liveSnapshot2;
                String   label      = StringsKt.trim(Build.MANUFACTURER + " "
                        + Build.MODEL).toString();
                // The fallback text is used both when there is no snapshot and when the joined
                // label comes back null.
                String   cellLabel  = "no signal reading yet";
                if (snap != null) {
                    cellLabel = ViewUtilsKt.appendTwoStrings(
                            new StringBuilder().append(snap.tech).append(" - ")
                                    .append(snap.bigLabel).append(" ")
                                    .append(snap.big), " - ", snap.ids);
                    if (cellLabel == null) {
                        cellLabel = "no signal reading yet";
                    }
                }
                youView.setText("You (" + label + "): " + cellLabel);

                // Each tick with a code starts two fresh threads: one with the snapshot, and one
                // that updates peerView. They are not joined, so a slow one can still be running
                // at the next tick two seconds later.
                new Thread(new UiDispatch(activity, pairCode, snap, 3)).start();

                PeersTextUpdater peersUpdater = new PeersTextUpdater(peerView);
                new Thread(new UiDispatch(pairCode, activity, peersUpdater, 0)).start();
            }
            // tick.element must hold the Runnable to repeat before this runs. The reschedule happens
            // whether or not a code was entered.
            Object tickTask = tick.element;
            if (tickTask == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tick");
                throw null;
            }
            handler.postDelayed((java.lang.Runnable) tickTask, 2000L);
        }
    }
