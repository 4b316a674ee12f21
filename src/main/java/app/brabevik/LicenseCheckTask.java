package app.brabevik;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runnable for two jobs, chosen by kind: 8 shows a speed-test phase text on the monitor's status
 * line (posted on the monitor's handler); 0 copies a root process's output into a buffer (run on
 * its own reader thread).
 */
public final class LicenseCheckTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public LicenseCheckTask(CellMonitor monitor, String text, int kind) {
        this.kind = kind;
        this.target = monitor;
        this.value = text;
    }

    /** The reader of BandLocker.runSu: the process output goes line by line into out. */
    public LicenseCheckTask(Process process, StringBuilder out) {
        this.kind = 0;
        this.target = process;
        this.value = out;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Process process = (Process) this.target;
                StringBuilder out = (StringBuilder) this.value;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(process, "$proc");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(out, "$sb");
                // Reads until the process closes its output (stderr is merged into it by the
                // caller). A destroyed process ends the read with an IOException, which only ends
                // this thread; what was read so far stays in out.
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), kotlin.text.Charsets.UTF_8), 8192);
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            out.append(line).append('\n');
                        }
                    } finally {
                        reader.close();
                    }
                } catch (java.io.IOException e) {
                }
                return;
            }
            case 8:
            default: {
                CellMonitor monitor = (CellMonitor) this.target;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(monitor, "this$0");
                String text = (String) this.value;
                // The phase text ("Speed test: ping..." and so on) replaces the status line until
                // the next phase or the result.
                monitor.statusText = text;
                monitor.notifyChanged();
                return;
            }
        }
    }
}
