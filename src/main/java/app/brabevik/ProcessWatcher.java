/*
 * Watches a diagnostic process in one of two modes chosen by kind. Kind 0 waits three seconds and
 * stops the process if it is still alive; any other kind reads its error output line by line and
 * hands each line to a shared handler. Exceptions in either mode end the run without further
 * action.
 */
package app.brabevik;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

// 진단 프로세스 감시 — 3초 뒤에도 끝나지 않았으면 멈추게 하거나, 오류 스트림을 줄 단위로 넘긴다
public final class ProcessWatcher implements Runnable {
    public final int kind;
    public final Process p;

    public ProcessWatcher(Process p, int kind) {
        this.kind = kind;
        this.p = p;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Process p = this.p;
                try {
                    Thread.sleep(3000L);
                    try {
                        // exitValue throws IllegalThreadStateException while the process is still
                        // running, which is how a live process is detected here.
                        p.exitValue();
                    }
                    catch(IllegalThreadStateException stillRunning) {
                        p.destroy();
                        // Besides destroying the handle, a root shell sends SIGINT to processes
                        // named exactly libnmdiag.so.
                        Runtime.getRuntime().exec(new String[]{ "su", "-c", "pkill -INT -x libnmdiag.so" });
                    }
                }
                catch(Exception ignored) {
                }
                return;
            }
            default: {
                Process finalProc = this.p;
                try {
                    InputStream es = finalProc.getErrorStream();
                    kotlin.io.TextStreamsKt.forEachLine(new BufferedReader(new InputStreamReader(es, kotlin.text.Charsets.UTF_8), 8192), FieldRenderer.DIAG_LINE);
                }
                catch(Exception ignored) {
                }
                return;
            }
        }
    }
}
