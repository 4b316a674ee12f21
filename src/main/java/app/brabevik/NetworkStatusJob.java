/*
 * Builds text for one of two uses, chosen by which constructor ran. In mode 0, invoke runs root
 * shell commands through BandLocker, reads the LTE and 5G band preferences through readBands, and
 * checks four BandLocker flags against the activity. It joins all of this into one multi-line
 * status string and returns it. In mode 1 it sends a holding message to the stored callback and
 * returns Unit.
 */
package app.brabevik;

import com.example.brabevik.MainActivity;

/**
 * Mode 0 reports the allowed network types and the LTE and 5G band settings of a SIM; mode 1 passes
 * an in-call holding message to its consumer.
 */
public final class NetworkStatusJob extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final Object target;
    /**
     * A zero-based SIM index in mode 0 and a count of seconds in mode 1.
     */
    public final int value;

    public NetworkStatusJob(int i, MainActivity mainActivity) {
        super(0);
        this.mode = 0;
        this.value = i;
        this.target = mainActivity;
    }

    public NetworkStatusJob(MessageHandler messageHandler, int i) {
        super(0);
        this.mode = 1;
        this.target = messageHandler;
        this.value = i;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                BandLocker bandLocker = BandLocker.INSTANCE;
                // The allowed-types query is sent only when the help text lists the setter
                // command; otherwise a fixed note takes its place.
                boolean supported = kotlin.text.StringsKt.contains(BandLocker.runSu("cmd phone help", 20000L).text, "set-allowed-network-types-for-users", false);
                int sim = this.value;
                String networkTypes = supported ? BandLocker.runSu("cmd phone get-allowed-network-types-for-users -s " + sim, 20000L).text : "not available on this Android";
                MainActivity mainActivity = (MainActivity) this.target;
                StatusMessage lte = bandLocker.readBands(mainActivity, "/nv/item_files/modem/mmode/lte_bandpref");
                StatusMessage nr = bandLocker.readBands(mainActivity, "/nv/item_files/modem/nas/nr5g_band_pref");
                // Incremented only after the query, which uses the zero-based index, so the text
                // shows it one-based; e.g. value 0 runs "-s 0" but prints "SIM 1".
                sim++;
                boolean lteOk = lte.ok;
                String lteText = lte.text;
                // A failed read keeps the reason text, wrapped in parentheses, in place of the
                // band list.
                String lteBands = lteOk ? BandLocker.describeBands(lteText, "B") : ViewUtilsKt.concatThree("cannot read (", lteText, ")");
                String lteCellLock = "";
                // Each of the four flags adds its line only when true; an empty string leaves that
                // line out of the result entirely.
                String lteBandLock = ((Boolean) BandLocker.MODE_AUTO.invoke(mainActivity)).booleanValue() ? "\nA BrabeVik LTE band lock is active (original saved)." : "";
                boolean nrOk = nr.ok;
                String nrText = nr.text;
                String nrBands = nrOk ? BandLocker.describeBands(nrText, "n") : ViewUtilsKt.concatThree("cannot read (", nrText, ") - NR_BANDPREF path may not exist on this modem");
                String nrBandLock = ((Boolean) BandLocker.MODE_5G_ONLY.invoke(mainActivity)).booleanValue() ? "\nA BrabeVik 5G band lock is active (original saved)." : "";
                if (((Boolean) BandLocker.MODE_4G_ONLY.invoke(mainActivity)).booleanValue()) {
                    lteCellLock = "\nAn LTE cell lock (PCI/EARFCN) is active.";
                }
                String nrCellLock = "";
                if (((Boolean) BandLocker.MODE_3G_ONLY.invoke(mainActivity)).booleanValue()) {
                    nrCellLock = "\nAn NR cell lock (PCI/ARFCN) is active.";
                }
                StringBuilder sb = new StringBuilder();
                sb.append("Network types (SIM ");
                sb.append(sim);
                sb.append("): ");
                sb.append(networkTypes);
                sb.append("\nLTE bands: ");
                sb.append(lteBands);
                sb.append(lteBandLock);
                sb.append("\n5G NR bands: ");
                sb.append(nrBands);
                sb.append(nrBandLock);
                sb.append(lteCellLock);
                sb.append(nrCellLock);
                return sb.toString();
            }
            default: {
                String message = "In call, holding " + this.value + "s...";
                ((kotlin.jvm.functions.Function1) this.target).invoke(message);
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
