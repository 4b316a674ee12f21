package app.brabevik;

public final class NetworkTypeCommand extends m.h_2 implements l.a_2 {
    public final int bandNumber;
    public final int modeIndex;

    public NetworkTypeCommand(int bandNumber, int modeIndex) {
        super(0);
        this.bandNumber = bandNumber;
        this.modeIndex = modeIndex;
    }

    @Override
    public final Object e() {
        String quality;
        long bandMask = BandLocker.BAND_MASKS[modeIndex];
        String bitmap = Long.toBinaryString(bandMask);

        String cmd = "cmd phone set-allowed-network-types-for-users -s " + bandNumber + " " + bitmap;

        String result = BandLocker.runSu(cmd, 20000L).output;

        boolean ok = s.j_2.q(result, "completed", true)
                && !s.j_2.q(result, "failed", true)
                && !s.j_2.q(result, "No valid", true);

        quality = ok ? "" : "";
        return quality + BandLocker.BAND_NAMES[modeIndex] + ": " + result;
    }
}
