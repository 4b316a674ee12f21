/*
 * Sets the allowed network types for one subscription by running a root shell command. The result
 * text is labelled with the matching band name.
 */
package app.brabevik;

public final class NetworkTypeCommand extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int bandNumber;
    public final int modeIndex;

    public NetworkTypeCommand(int bandNumber, int modeIndex) {
        super(0);
        this.bandNumber = bandNumber;
        this.modeIndex = modeIndex;
    }

    @Override
    public final Object invoke() {
        String quality;
        long bandMask = BandLocker.BAND_MASKS[modeIndex];
        // The mask becomes a binary digit string. For example, a mask of 5 becomes "101".
        String bitmap = Long.toBinaryString(bandMask);

        String cmd = "cmd phone set-allowed-network-types-for-users -s " + bandNumber + " " + bitmap;

        // Runs the command through BandLocker.runSu with a timeout argument of 20000, and its text
        // output is used as the result.
        String result = BandLocker.runSu(cmd, 20000L).text;

        // Success needs "completed" in the output and neither "failed" nor "No valid", all matched
        // without regard to case.
        boolean ok = kotlin.text.StringsKt.contains(result, "completed", true)
                && !kotlin.text.StringsKt.contains(result, "failed", true)
                && !kotlin.text.StringsKt.contains(result, "No valid", true);

        quality = ok ? "" : "";
        return quality + BandLocker.BAND_NAMES[modeIndex] + ": " + result;
    }
}
