package app.brabevik;

import android.os.Handler;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.brabevik.MainActivity;

import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

/**
 * Three jobs chosen by kind. 0 is the monitor's coroutine error handler (invoke), 1 runs the
 * Attach/Detach test on its own thread and 2 runs the antenna direction check on its own thread
 * (run). Each constructor sets its own kind.
 */
public final class MonitorTask implements Runnable, Function2<CoroutineContext, Throwable, Unit> {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;
    /** Kind 1: seconds in airplane mode. Kind 2: the dialog padding in px. */
    public final int value;

    public MonitorTask(int kind, CellMonitor monitor) {
        this.kind = kind;
        this.owner = monitor;
        this.first = null;
        this.second = null;
        this.value = 0;
    }

    /**
     * The Attach/Detach test: offSeconds in airplane mode. onStatus gets each step's text,
     * onResult the final text (null when the test ran to its end without one).
     */
    public MonitorTask(int offSeconds, CellMonitor monitor, Lambda onStatus, Function1 onResult) {
        this.kind = 1;
        this.value = offSeconds;
        this.owner = monitor;
        this.first = onStatus;
        this.second = onResult;
    }

    /** The antenna direction check; the result is drawn into box below note. */
    public MonitorTask(MainActivity activity, TextView note, LinearLayout box, int padding) {
        this.kind = 2;
        this.owner = activity;
        this.first = note;
        this.second = box;
        this.value = padding;
    }

    @Override
    public final Unit invoke(CoroutineContext context, Throwable error) {
        CellMonitor monitor = (CellMonitor) this.owner;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(monitor, "this$0");
        // An uncaught failure of a monitor coroutine is shown on the status line instead of
        // ending the app.
        String reason = error.getMessage();
        monitor.postMessage("Error: " + (reason != null ? reason : error.getClass().getSimpleName()), null);
        return Unit.INSTANCE;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                CellMonitor monitor = (CellMonitor) this.owner;
                Lambda onStatus = (Lambda) this.first;
                Function1 onResult = (Function1) this.second;
                int off = this.value;
                Handler main = monitor.handler;
                String result = null;
                try {
                    post(main, new CallTestStep(monitor, onStatus, 0));
                    StatusMessage on = BandLocker.runSu("cmd connectivity airplane-mode enable", 20000L);
                    if (!on.ok) {
                        result = "Attach/Detach test failed: airplane mode could not be switched on (" + on.text + ").";
                    } else {
                        Ref.IntRef waiting = new Ref.IntRef();
                        waiting.element = off;
                        post(main, new SimulationTask(onStatus, waiting, 1));
                        Thread.sleep(off * 1000L);
                        post(main, new CallTestStep(monitor, onStatus, 1));
                        long offAt = SystemClock.elapsedRealtime();
                        StatusMessage offResult = BandLocker.runSu("cmd connectivity airplane-mode disable", 20000L);
                        if (!offResult.ok) {
                            result = "Attach/Detach test failed: airplane mode could not be switched off (" + offResult.text + "). Switch it off by hand.";
                        } else {
                            // The Attach is complete when the phone reports service again; the
                            // wait ends after 60 s.
                            boolean back = false;
                            while (SystemClock.elapsedRealtime() - offAt < 60000L) {
                                if (inService(monitor)) {
                                    back = true;
                                    break;
                                }
                                Thread.sleep(500L);
                            }
                            double seconds = (SystemClock.elapsedRealtime() - offAt) / 1000.0d;
                            result = back
                                    ? "Attach/Detach test: back in service " + String.format(Locale.US, "%.1f", seconds) + " s after airplane mode OFF (" + off + " s detached)."
                                    : "Attach/Detach test: still no service 60 s after airplane mode OFF.";
                        }
                    }
                    post(main, new DiagnosticTask(1, monitor));
                } catch (InterruptedException e) {
                    result = "Attach/Detach test interrupted.";
                } finally {
                    // The busy flag set by the dialog is cleared however the test ended, so the
                    // next test can start.
                    CellAnalysis2.isBusy = false;
                    final String text = result;
                    main.post(() -> onResult.invoke(text));
                }
                return;
            }
            case 2:
            default: {
                MainActivity activity = (MainActivity) this.owner;
                TextView note = (TextView) this.first;
                LinearLayout box = (LinearLayout) this.second;
                CellMonitor monitor = activity.monitor;
                if (monitor == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // Heard bearing per sector: the track points near each tower with an azimuth and
                // a PCI, the same set the interference and antenna layer draws.
                List reps;
                try {
                    List valid = TrackFilter.clean(monitor.cellRecords);
                    reps = TrackFilter.sitesNear(monitor.sites, valid);
                } catch (Exception e) {
                    reps = kotlin.collections.CollectionsKt.emptyList();
                }
                // ReportRenderer touches the dialog's views, so it runs on the UI thread.
                activity.runOnUiThread(new ReportRenderer(reps, note, box, activity, this.value));
                return;
            }
        }
    }

    /** Runs a step (a Function0 of the test) on the monitor's main-thread handler. */
    private static void post(Handler main, Function0 step) {
        main.post(() -> step.invoke());
    }

    private static boolean inService(CellMonitor monitor) {
        try {
            ServiceState state = monitor.telephonyManager.getServiceState();
            return state != null && state.getState() == ServiceState.STATE_IN_SERVICE;
        } catch (SecurityException e) {
            return false;
        }
    }
}
