/*
 * When invoked, runs the signalling tool through su with a list of diag codes chosen by mode. The
 * tool writes a raw file named from the label and the current time under /sdcard/Download/BrabeVik
 * for durationSeconds, and the method returns a text report. It returns a refusal message without
 * starting anything while SignallingCapture.capturing is set or when the tool is not installed.
 * The command output is read line by line, the call blocks until the su process exits, and any
 * exception becomes a failure message.
 */
package app.brabevik;

import android.content.Context;

import com.example.brabevik.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Locale;
import kotlin.text.Charsets;
import kotlin.jvm.internal.Intrinsics;
import kotlin.io.TextStreamsKt;
import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Runs a raw modem-log capture over su and reports where the file was written. */
public final class RawCaptureTask extends Lambda implements Function0 {
    public final MainActivity activity;
    public final String label;
    /**
     * Passed to the tool after -t and repeated in the report header.
     */
    public final int durationSeconds;
    public final int mode;

    public RawCaptureTask(MainActivity activity2, String capLabel, int capSeconds, int capMode) {
        super(0);
        this.activity = activity2;
        this.label = capLabel;
        this.durationSeconds = capSeconds;
        this.mode = capMode;
    }

    @Override
    public final Object invoke() {
        Context applicationContext = this.activity.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        String capLabel = this.label;
        int capSeconds = this.durationSeconds;
        // Shifts mode down by one from 2 upward, so mode 2 selects case 1 and mode 7 selects case
        // 6. Modes below 2, and mode 8 or above, fall through to the default list.
        int i = this.mode >= 2 ? this.mode - 1 : 0;
        Intrinsics.checkNotNullParameter(capLabel, "label");
        // diag log codes to capture; modes 0 and 1 share the default set
        String str;
        switch (i) {
            case 1:
                str = "0x4002,0x4004,0x4013,0x401B,0x4023,0x4025,0x4026,0x4109,0x410A,0x410B,0x410C,0x410D,0x4111,0x4117,0x4119,0x411D,0x411F,0x4123,0x4127,0x412C,0x4138,0x413A,0x4145,0x414A,0x4160,0x4161,0x4162,0x4166,0x4171,0x4172,0x4173,0x4193,0x4198,0x41AA,0x41AC,0x41B0,0x41B4,0x41BA,0x41BC,0x41BD,0x41BE,0x41BF,0x41C0,0x41C1,0x41C2,0x41C7,0x41C8,0x41C9";
                break;
            case 2:
                str = "0x41CA,0x41CB,0x41CC,0x41D0,0x41D1,0x41D5,0x41DB,0x41DE,0x4203,0x4204,0x421C,0x421D,0x421F,0x4220,0x4221,0x4225,0x422E,0x423D,0x430C,0x430D,0x431C,0x431D,0x431E,0x4322,0x4323,0x4332,0x4340,0x4341,0x4342,0x4343,0x4344,0x4345,0x4346,0x4347,0x4348,0x4349,0x435C,0x435D,0x4773,0x4778,0x4800,0x4801,0x4802,0x4803,0x4804,0x4805,0x4806,0x480A,0x4812";
                break;
            case 3:
                str = "0x412F,0x4191,0x4178,0x4179,0x41D1,0x4805,0x4806,0x410B,0x41AC,0x41C1,0x4166,0x4198,0x4193,0x410A,0x4023,0x4004,0x4013,0x411D,0x412C,0x41AA,0x421C,0x430C,0x431E,0x4778,0x4186,0x41D4,0x41D2";
                break;
            case 4:
                str = "0x1568,0x1569,0x156A,0x156B,0x156C,0x156D,0x156E,0x156F,0x1570,0x1571,0x1572,0x17F0,0x17F1,0x17F2,0x17F3,0x17F4,0x17F5,0x1FE2,0x1FE3,0xB0C0,0xB0EC,0xB0ED,0xB0E2,0xB0E3,0xB193,0xB16D,0xB16E,0xB139,0xB13C,0xB1C0";
                break;
            case 5:
                str = "0xB14E,0xB14D,0xB14C,0xB14F,0xB139,0xB13C,0xB13A,0xB13B,0xB126,0xB12E,0xB130,0xB16D,0xB16E,0xB173,0xB193,0xB197,0xB0C0,0xB0EC";
                break;
            case 6:
                // Case 6 (mode 7) takes whatever list SignallingCapture.diagCodes holds at this
                // moment instead of a fixed string.
                str = (String) SignallingCapture.diagCodes.get();
                break;
            default:
                str = "0x4179,0x4178,0x4177,0x41D4,0x41D2,0x41D6,0x41D3,0x4186,0x4188,0x4189,0x418A,0x418B,0x4191,0x4168,0x4169,0x4135,0x4125,0x4146,0x41B1,0x41B2,0x4176,0x4163,0x421E,0x4222,0x423E,0x423F,0x420F,0x41CD,0x4035,0x412F,0x4116,0x41E2,0x713A,0x512F,0x5095,0x509C,0x509F,0x508F,0x5071,0x5082,0x50A5,0x5069,0x507C,0x5254,0x5245,0x5246,0x5255,0x5226,0x5222,0x5223,0x5385,0x7130,0x7131,0x7132,0x7134,0x7135,0x7136,0x7138,0x7150,0x7152";
                break;
        }
        String str2;
        // Both checks run before any process is started, and each one returns its own message.
        if (SignallingCapture.capturing) {
            str2 = "Stop the RRC capture first (only one program can use the modem log).";
        } else if (!SignallingCapture.isDiagInstalled(applicationContext)) {
            str2 = "Signalling tool not available on this phone.";
        } else {
            // Path is /sdcard/Download/BrabeVik/raw_<label>_<yyyyMMdd_HHmmss>.bin; Locale.US keeps
            // the timestamp digits ASCII.
            String format = ViewUtilsKt.formatNow(new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US));
            String concatFourStrings = ViewUtilsKt.concatFourStrings("/sdcard/Download/BrabeVik/raw_", capLabel, "_", format, ".bin");
            try {
                String buildShellCommand = SignallingCapture.buildShellCommand(applicationContext);
                StringBuilder sb = new StringBuilder();
                // Creates the output directory first, then kills any libnmdiag.so process by exact
                // name, so that no earlier instance is still holding the log when the new command
                // starts.
                sb.append("mkdir -p /sdcard/Download/BrabeVik; pkill -x libnmdiag.so; ");
                sb.append(buildShellCommand);
                sb.append(" --codes ");
                sb.append(str);
                sb.append(" --raw ");
                sb.append(concatFourStrings);
                sb.append(" -t ");
                sb.append(capSeconds);
                // -o /dev/null is an argument to the tool. The 2>&1 together with
                // redirectErrorStream puts the shell's stderr and stdout into the single stream
                // read below.
                sb.append(" -o /dev/null 2>&1");
                Process start = new ProcessBuilder("su", "-c", sb.toString()).redirectErrorStream(true).start();
                StringBuilder textColor = new StringBuilder();
                InputStream redirectStream = start.getInputStream();
                Intrinsics.checkNotNullExpressionValue(redirectStream, "getInputStream(...)");
                Charset charset = Charsets.UTF_8;
                // Each output line goes to a LineCollector built around the report builder.
                // Reading continues until the process closes its output, and waitFor is called
                // only after that.
                TextStreamsKt.forEachLine(new BufferedReader(new InputStreamReader(redirectStream, charset), 8192), new LineCollector(textColor, 0));
                start.waitFor();
                // Only the file name after the last "/" goes into the report, under the
                // Downloads/BrabeVik/ prefix.
                String substringAfterLast = StringsKt.substringAfterLast(concatFourStrings, '/', concatFourStrings);
                StringBuilder sb2 = new StringBuilder();
                sb2.append("RAW CAPTURE (").append(capLabel).append(", ").append(capSeconds).append(" s)\n\n");
                str2 = sb2.append(textColor).append("\nFile: Downloads/BrabeVik/").append(substringAfterLast).append("\nSend this file for decoding.").toString();
            } catch (Exception e) {
                // Reached for any exception while starting or reading the process, for example
                // when su cannot be run; getMessage may be null.
                str2 = ViewUtilsKt.concatThree("Raw capture failed: ", e.getMessage(), " (root / su needed)");
            }
        }
        return str2;
    }
}
