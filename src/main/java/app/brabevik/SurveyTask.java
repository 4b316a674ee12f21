package app.brabevik;

import android.content.Context;

import com.example.brabevik.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Task chosen by kind. 0 opens the question dialog again for the recording named by argument (the
 * "Ask another question" button of an answer). 1 is the 75 s log-code survey for the network named
 * by argument ("3G", "2G" or "other"): it runs the signalling tool as root over that network's
 * whole log-code range and returns the tool's report.
 */
public final class SurveyTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final MainActivity activity;
    public final String argument;

    public SurveyTask(int kind, MainActivity activity, String argument) {
        super(0);
        this.kind = kind;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
                MainActivity.showAskDialog(activity, this.argument);
                return kotlin.Unit.INSTANCE;
            }
            case 1:
            default: {
                String network = this.argument;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(network, "kind");
                Context context = this.activity.getApplicationContext();
                // Log-code range per network: WCDMA codes are 0x4xxx, GSM codes 0x5xxx, LTE/NR
                // codes 0xBxxx.
                int from;
                int to;
                if (network.equals("3G")) {
                    from = 0x4000;
                    to = 0x4FFF;
                } else if (network.equals("2G")) {
                    from = 0x5000;
                    to = 0x5FFF;
                } else {
                    from = 0xB000;
                    to = 0xBFFF;
                }
                // Same refusals as the raw capture: the modem log has one reader at a time.
                if (SignallingCapture.capturing) {
                    return "Stop the RRC capture first (only one program can use the modem log).";
                }
                if (!SignallingCapture.isDiagInstalled(context)) {
                    return "Signalling tool not available on this phone.";
                }
                StringBuilder codes = new StringBuilder();
                for (int code = from; code <= to; code++) {
                    if (codes.length() > 0) {
                        codes.append(',');
                    }
                    codes.append(String.format(java.util.Locale.US, "0x%04X", code));
                }
                try {
                    String command = "pkill -x libnmdiag.so; " + SignallingCapture.buildShellCommand(context) + " --codes " + codes + " -t 75 -o /dev/null 2>&1";
                    // stderr joins stdout, so the tool's messages are part of the report. The
                    // output is read to its end before waitFor, so a full pipe cannot stall it.
                    Process process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
                    StringBuilder output = new StringBuilder();
                    InputStream stream = process.getInputStream();
                    kotlin.io.TextStreamsKt.forEachLine(new BufferedReader(new InputStreamReader(stream, kotlin.text.Charsets.UTF_8), 8192), new LineCollector(output, 0));
                    process.waitFor();
                    return "LOG-CODE SURVEY (" + network + ", 75 s, codes 0x" + Integer.toHexString(from).toUpperCase(java.util.Locale.US) + "-0x" + Integer.toHexString(to).toUpperCase(java.util.Locale.US) + ")\n\n" + output
                            + "\nThe codes the tool reports above are the ones this phone's modem logs on this network.";
                } catch (Exception e) {
                    return ViewUtilsKt.concatThree("Log-code survey failed: ", e.getMessage(), " (root / su needed)");
                }
            }
        }
    }
}
