/*
 * Handles a click for one list position, with kind choosing the action. Kind 0 sets the host's
 * cell monitor listener to the metric that MainActivity.signalMetricFor returns for this index and
 * the monitor's current cell id, then calls notifyChanged. Any other kind shows a short
 * "Checking…" toast and passes a MenuTask and a MapActionHandler for this index to the host's
 * startWorker.
 */
package app.brabevik;

import android.view.View;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

public final class ActionClickListener3 implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final int index;

    public ActionClickListener3(MainActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View it) {
        int i = index;
        MainActivity host = activity;
        switch (kind) {
            case 0: {
                int initialState = MainActivity.INITIAL_STATE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(host, "this$0");
                CellMonitor cellMonitor = host.monitor;
                // The monitor must be set before clicks arrive; otherwise
                // Intrinsics.throwUninitializedPropertyAccessException is called and throws.
                if (cellMonitor == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mon");
                    // Never reached, because the call above throws; it only ends the branch for
                    // the compiler.
                    throw null;
                }
                cellMonitor.listener = MainActivity.signalMetricFor(i, cellMonitor.currentCellId());
                cellMonitor.notifyChanged();
                return;
            }
            default: {
                int initialState = MainActivity.INITIAL_STATE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(host, "this$0");
                Toast.makeText(host, "Checking…", Toast.LENGTH_SHORT).show();
                // The MapActionHandler gets the clicked index, while the MenuTask gets only the
                // host; both also receive the constant 2.
                host.startWorker(new MenuTask(2, host), new MapActionHandler(host, i, 2));
                return;
            }
        }
    }
}
