package app.brabevik;

import android.os.Handler;

import kotlin.jvm.functions.Function0;

/**
 * The root call test, run on its own thread: dial number, hold the call for holdSeconds, hang up.
 * Each step is logged as a note and shown through handler; notifier gets the final text (null when
 * the test ran to its end).
 */
public final class DialTestRunnable implements Runnable {
    public final String number;
    public final int holdSeconds;
    public final CellMonitor monitor;
    public final MessageHandler handler;
    public final MessageHandler notifier;

    public DialTestRunnable(String number, int holdSeconds, CellMonitor monitor, MessageHandler handler, MessageHandler notifier) {
        this.number = number;
        this.holdSeconds = holdSeconds;
        this.monitor = monitor;
        this.handler = handler;
        this.notifier = notifier;
    }

    @Override
    public final void run() {
        CellMonitor monitor = this.monitor;
        Handler main = monitor.handler;
        String result = null;
        try {
            post(main, new BackgroundTask2(monitor, this.number, this.handler));
            // The number goes to the dialer as a tel: URI; only digits, '+', '*' and '#' are kept,
            // so the shell command holds nothing else.
            String digits = this.number.replaceAll("[^0-9+*#]", "");
            StatusMessage dial = BandLocker.runSu("am start -a android.intent.action.CALL -d tel:" + android.net.Uri.encode(digits), 20000L);
            if (!dial.ok) {
                result = "Call test failed: could not dial (" + dial.text + ").";
            } else {
                post(main, new NetworkStatusJob(this.handler, this.holdSeconds));
                Thread.sleep(this.holdSeconds * 1000L);
                post(main, new CallTestStep(monitor, this.handler, 2));
                StatusMessage hangUp = BandLocker.runSu("input keyevent KEYCODE_ENDCALL", 20000L);
                if (!hangUp.ok) {
                    result = "Call test: hang up failed (" + hangUp.text + "). End the call by hand.";
                }
                post(main, new DiagnosticTask(2, monitor));
            }
        } catch (InterruptedException e) {
            result = "Call test interrupted.";
        } finally {
            // Cleared however the test ended, so the next test can start.
            CellAnalysis2.isBusy = false;
            final String text = result;
            final MessageHandler done = this.notifier;
            main.post(() -> done.invoke(text));
        }
    }

    /** Runs a step (a Function0 of the test) on the monitor's main-thread handler. */
    private static void post(Handler main, Function0 step) {
        main.post(() -> step.invoke());
    }
}
