/*
 * Decodes NR RRC message trees into short sentences and keeps the last known serving cell in
 * shared static fields. parseFrame checks a hex frame's header and maps its message-type byte to a
 * name. describeCarrier and describe search decoded trees through RrcSchemaDecoder.findByKey,
 * update servingPci, ssbArfcn, bandNumber, rsrq, sinr, carrierArfcn and lastUpdate, and return
 * their sentences joined by newlines. currentCell reads those fields back and treats them as stale
 * 30 seconds after the last update.
 */
package app.brabevik;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.Pair;
import kotlin.Triple;

/**
 * Turns decoded 5G (NR) RRC messages into plain-English sentences and keeps track of the
 * serving cell (PCI + NR-ARFCN + band).
 */
public abstract class NrCellReport {
    /**
     * -1 means no serving cell has been seen; currentCell returns null while this is negative.
     */
    public static volatile int servingPci = -1;
    public static volatile int ssbArfcn = -1;   // measured SSB NR-ARFCN (more specific)
    public static volatile int bandNumber = -1;
    /** Latest serving-cell quality from the measurement report. NaN = not measured. */
    public static volatile double rsrq = Double.NaN;
    public static volatile double sinr = Double.NaN;
    /**
     * Milliseconds since the epoch of the last PCI update; 0 keeps currentCell returning null
     * until a PCI is recorded.
     */
    public static volatile long lastUpdate = 0L;
    /** NR carrier being measured, from measObjectNR-r15. */
    public static volatile int carrierArfcn = -1;

    /**
     * Keyed by the message-type byte of the frame header; parseFrame rejects any frame whose byte
     * is not one of these four keys.
     */
    public static final Map bandNames = MapsKt.mapOf(new Pair[]{
            new Pair(8, "UL-DCCH-Message"),
            new Pair(9, "RRCReconfiguration"),
            new Pair(10, "RRCReconfigurationComplete"),
            new Pair(29, "RadioBearerConfig")
    });

    /** Decodes the header of a hex frame line; null when it is not a known message type. */
    public static CellId parseFrame(String line) {
        byte[] b = RrcSchemaDecoder.hexToBytes(line);
        // Frames shorter than 32 bytes, or whose first byte is not 0x11, are rejected before any
        // header offset is read.
        if (b.length < 32 || (b[0] & 0xff) != 0x11) return null;
        // Two-byte little-endian length. The frame must be exactly 31 header bytes plus this
        // payload, so a length of 10 requires 41 bytes.
        int payloadLen = (b[29] & 0xff) | ((b[30] & 0xff) << 8);
        if (payloadLen <= 0 || 31 + payloadLen != b.length) return null;
        String type = (String) bandNames.get(b[24] & 0xff);
        if (type == null) return null;
        // The two bytes at 7–8 and the four bytes at 17–20 are read little-endian into the CellId
        // fields named mcc and mnc.
        int mcc = (b[7] & 0xff) | ((b[8] & 0xff) << 8);
        int mnc = (b[17] & 0xff) | ((b[18] & 0xff) << 8) | ((b[19] & 0xff) << 16) | ((b[20] & 0xff) << 24);
        // The text from character 62 onward is passed to CellId as its last field.
        String ts = line.substring(62);
        return new CellId(type, mcc, mnc, ts);
    }

    public static Integer toInteger(Object v) {
        if (v instanceof Integer) return (Integer) v;
        // A Long outside the int range wraps when narrowed; any other type, including null, gives
        // null.
        if (v instanceof Long) return (int) ((Long) v).longValue();
        return null;
    }

    /** The NR cell the connected UE currently uses — PCI + band + measured ARFCN (null = unknown/stale). */
    public static Triple currentCell() {
        // Null when no PCI has been seen or the last update is 30 s or older, for example 31 s
        // after the last report.
        if (servingPci < 0 || System.currentTimeMillis() - lastUpdate >= 30_000) return null;
        // Prefers the SSB ARFCN from a reconfiguration. When that is -1 it falls back to the
        // measured carrier ARFCN, which may itself be -1.
        return new Triple(servingPci, bandNumber, ssbArfcn > 0 ? ssbArfcn : carrierArfcn);
    }

    public static String describeCarrier(Object msg) {
        if (msg == null) return null;
        Object carrier = RrcSchemaDecoder.findByKey(
                RrcSchemaDecoder.findByKey(msg, "measObjectNR-r15"), "carrierFreq-r15");
        Integer arfcn = toInteger(carrier);
        String line = null;
        if (arfcn != null) {
            // Recorded globally so that currentCell can fall back to it when no SSB ARFCN is
            // known.
            carrierArfcn = arfcn;
            line = "5G carrier to measure: SSB NR-ARFCN " + arfcn + " (" + String.format("%.2f", arfcnToMhz(arfcn)) + " MHz)";
        }
        // The full describe pass runs only when the NR schema is loaded and the nested hex fields
        // decode, with the carrier sentence placed first. Otherwise the result is just that
        // sentence, or null.
        if (RrcSchemaDecoder.nrTypes != null && RrcSchemaDecoder.decodeNestedHexFields(0, msg)) {
            java.util.ArrayList lines = new java.util.ArrayList();
            if (line != null) lines.add(line);
            return describe(msg, lines);
        }
        return line;
    }

    /** SSB NR-ARFCN -> centre frequency in MHz. */
    public static double arfcnToMhz(int arfcn) {
        // Piecewise linear mapping. Below 600000 each step is 5 kHz, so 500000 gives 2500 MHz. Up
        // to 2016666 steps are 15 kHz above 3000 MHz, so 620000 gives 3300 MHz. Above that, steps
        // are 60 kHz from 24250.08 MHz.
        if (arfcn < 600_000) return 0.005 * arfcn;
        if (arfcn < 2_016_667) return 3000.0 + 0.015 * (arfcn - 600_000);
        return 24250.08 + 0.06 * (arfcn - 2_016_667);
    }

    public static String describe(Object msg, ArrayList out) {
        // Cell set up / reconfigured -> note the serving cell's PCI and band.
        Object reconfig = RrcSchemaDecoder.findByKey(msg, "reconfigurationWithSync");
        // Only a reconfiguration with sync sets the SSB ARFCN and band, and the PCI is recorded
        // only when physCellId is present.
        if (reconfig != null) {
            Object cfgCommon = RrcSchemaDecoder.findByKey(reconfig, "spCellConfigCommon");
            Integer pci = toInteger(RrcSchemaDecoder.findByKey(cfgCommon, "physCellId"));
            Integer ssb = toInteger(RrcSchemaDecoder.findByKey(cfgCommon, "absoluteFrequencySSB"));
            Object bandsObj = RrcSchemaDecoder.findByKey(cfgCommon, "frequencyBandList");
            List bands = bandsObj instanceof List ? (List) bandsObj : null;
            // Only the first listed band is kept.
            Integer band = toInteger(bands != null ? CollectionsKt.firstOrNull(bands) : null);
            if (pci != null) {
                servingPci = pci;
                lastUpdate = System.currentTimeMillis();
                // Missing values are stored as -1 so that stale values from an earlier cell are
                // not kept.
                ssbArfcn = ssb != null ? ssb : -1;
                bandNumber = band != null ? band : -1;
                out.add("5G cell set up / changed: PCI " + pci +
                        (ssb != null ? ", SSB NR-ARFCN " + ssb + " (" + String.format("%.2f", arfcnToMhz(ssb)) + " MHz)" : "") +
                        (band != null ? ", band n" + band : ""));
            }
        }

        // Serving-cell quality from the measurement report.
        Object smmolObj = RrcSchemaDecoder.findByKey(msg, "measResultServingMOList");
        List smmol = smmolObj instanceof List ? (List) smmolObj : null;
        Object smo = smmol != null ? CollectionsKt.firstOrNull(smmol) : null;
        // Only the first serving measurement object is read, and neighbours below are parsed only
        // when it exists.
        if (smo != null) {
            Object servCell = RrcSchemaDecoder.findByKey(smo, "measResultServingCell");
            Integer pci = toInteger(RrcSchemaDecoder.findByKey(servCell, "physCellId"));
            Object ssb = RrcSchemaDecoder.findByKey(
                    RrcSchemaDecoder.findByKey(servCell, "cellResults"), "resultsSSB-Cell");
            Integer rsrp = toInteger(RrcSchemaDecoder.findByKey(ssb, "rsrp"));
            Integer rsrq = toInteger(RrcSchemaDecoder.findByKey(ssb, "rsrq"));
            Integer sinr = toInteger(RrcSchemaDecoder.findByKey(ssb, "sinr"));
            if (pci != null) {
                // A different PCI means the serving cell changed since the last report — any SSB
                // ARFCN/band still shown belongs to the old cell, so reset them until the next
                // reconfiguration supplies the new cell's values.
                if (pci != servingPci) {
                    ssbArfcn = -1;
                    bandNumber = -1;
                }
                servingPci = pci;
                lastUpdate = System.currentTimeMillis();
                // Raw values map to dB as raw/2 - 43 for RSRQ and raw/2 - 23 for SINR, so a raw 40
                // gives -23.0 dB RSRQ or -3.0 dB SINR. A missing field stores NaN.
                NrCellReport.rsrq = rsrq != null ? rsrq / 2.0 - 43.0 : Double.NaN;
                NrCellReport.sinr = sinr != null ? sinr / 2.0 - 23.0 : Double.NaN;
                StringBuilder sb = new StringBuilder("5G serving PCI " + pci);
                // RSRP maps as raw - 156 dBm, so a raw 60 gives -96 dBm.
                if (rsrp != null) sb.append(", SS-RSRP ").append(rsrp - 156).append(" dBm");
                if (rsrq != null) sb.append(", SS-RSRQ ").append(String.format("%.1f", rsrq / 2.0 - 43)).append(" dB");
                if (sinr != null) sb.append(", SS-SINR ").append(String.format("%.1f", sinr / 2.0 - 23)).append(" dB");
                out.add(sb.toString());
            }

            // Neighbour cells of the same measurement report.
            Object neighObj = RrcSchemaDecoder.findByKey(msg, "measResultListNR");
            List neigh = neighObj instanceof List ? (List) neighObj : null;
            List<String> neighbours = null;
            if (neigh != null) {
                ArrayList lines = new ArrayList();
                for (Object nm : neigh) {
                    Integer npci = toInteger(RrcSchemaDecoder.findByKey(nm, "physCellId"));
                    String nline = null;
                    if (npci != null) {
                        Integer nrsrp = toInteger(RrcSchemaDecoder.findByKey(
                                RrcSchemaDecoder.findByKey(RrcSchemaDecoder.findByKey(
                                        nm, "cellResults"), "resultsSSB-Cell"), "rsrp"));
                        // Neighbours without an RSRP value are still listed by PCI; entries
                        // without a PCI are skipped.
                        nline = nrsrp != null ? "PCI " + npci + " " + (nrsrp - 156) + " dBm" : "PCI " + npci;
                    }
                    if (nline != null) lines.add(nline);
                }
                neighbours = lines;
            }
            // joinToString with limit -1 lists every neighbour, separated by commas.
            if (neighbours != null && !neighbours.isEmpty())
                out.add("5G neighbours: " + CollectionsKt.joinToString(neighbours, ", ", "", "", -1, "...", null));
        }

        // When nothing was recognised, a fixed hint is returned instead of an empty string. A
        // carrier sentence passed in from describeCarrier counts as content, so that path then
        // returns no hint.
        return out.isEmpty() ? "5G (NR) message inside, decoded with 38.331 (open the tree)." : CollectionsKt.joinToString(out, "\n", "", "", -1, "...", null);
    }
}
