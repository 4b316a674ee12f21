/*
 * Keeps process-wide LTE bearer and cell settings decoded from captured signalling and renders
 * them as a text report. handleSignalling is the writer: it parses NAS messages byte by byte into
 * the bearer map, and it searches RRC messages, which arrive as nested maps and lists, with
 * findValue and findMaxEutraPower for named fields to update. buildReport reads those fields
 * together with the modem samples in SignallingCapture, checks the uplink and RACH readings
 * against the decoded power settings, and formats the sections. reset returns all of this state to
 * its starting values. The state lives in volatile fields and a concurrent map.
 */
package app.brabevik;

import android.text.TextUtils;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Decoded LTE context (QCI per EBI, PCI, transmission mode, power and RACH config). */
public abstract class LteCellInfo {
    /** EPS bearer id → bearer entry (EBI, QCI, APN). */
    public static final ConcurrentHashMap<Integer, ThresholdEntry> cells =
            new ConcurrentHashMap<Integer, ThresholdEntry>();

    /** Latest decoded transmission mode label. */
    public static volatile String transmissionMode = "";

    /** LTE p-Max (dBm). */
    public static volatile Integer pMax;

    /** Reference signal power (dBm). */
    public static volatile Integer refSignalPower;

    /** Target received power from the cell (dBm). */
    public static volatile Integer p0NominalPusch;

    /** Pathloss compensation factor α. */
    public static volatile Double alpha;

    /** UE-specific P0 correction for PUSCH. */
    public static volatile int p0UePusch;

    /** p-MaxEUTRA-r15 for EN-DC (dBm); preferred over p-Max. */
    public static volatile Integer enDcMaxPower;

    /**
     * Raw RACH enum texts as decoded. Each is kept until a later rach-ConfigCommon carries the
     * same field; empty means not yet seen, and buildReport passes them through formatValue.
     */
    public static volatile String rachPreambles = "";
    public static volatile String rachRampingStep = "";
    public static volatile String rachTargetPower = "";
    public static volatile String rachMaxTries = "";

    /** PCI of the cell the latest decoded config came from. */
    public static volatile int pci = -1;

    /** Typical service for a standardized QCI value. */
    private static String qciLabel(int qci) {
        // Any QCI not listed yields an empty string, so the report prints no description after it.
        switch (qci) {
            case 1: return "voice (VoLTE)";
            case 2: return "video call";
            case 3: return "real-time gaming";
            case 4: return "buffered video";
            case 5: return "IMS signalling";
            case 65:
            case 66: return "push-to-talk";
            case 69:
            case 70: return "mission-critical";
            case 75:
            case 79: return "V2X";
            case 6:
            case 8:
            case 9: return "best-effort data";
            case 7: return "voice/video/interactive";
            default: return "";
        }
    }

    /** Builds the bearer, cell config, uplink power and last RACH report. */
    public static String buildReport(int rank) {
        StringBuilder sb = new StringBuilder();
        // Copies the bearer map's current values before sorting, so NAS updates arriving meanwhile
        // cannot disturb the sort or the loop.
        List<ThresholdEntry> qcis = new ArrayList<ThresholdEntry>(cells.values());
        Collections.sort(qcis, new RecordComparator(9));

        // The section is printed when at least one of bearers, transmission mode, p-Max, RS power
        // or RACH max tries is known. Otherwise a hint is printed that depends on whether capture
        // is running.
        if (!qcis.isEmpty() || !transmissionMode.isEmpty() || pMax != null
                || refSignalPower != null || !rachMaxTries.isEmpty()) {
            sb.append("\n[Bearers & cell config]  (from signalling)\n");
            for (ThresholdEntry q : qcis) {
                String desc = qciLabel(q.high);
                // Each bearer line shows QCI and its service, then the EBI and, after a comma, the
                // APN when one was decoded. Example: QCI 9 on EBI 5 with no APN ends with
                // best-effort data (EBI 5).
                sb.append("QCI    : " + q.high
                        + (desc.length() > 0 ? "  " + desc : "")
                        + "  (EBI " + q.low
                        + (q.text.length() > 0 ? ViewUtilsKt.concatTwo(", ", q.text) : "")
                        + ")\n");
            }
            if (!transmissionMode.isEmpty()) {
                final String desc;
                switch (transmissionMode) {
                    case "tm1":  desc = "single antenna"; break;
                    case "tm2":  desc = "Tx diversity"; break;
                    case "tm3":  desc = "open-loop MIMO"; break;
                    case "tm4":  desc = "closed-loop MIMO"; break;
                    case "tm5":  desc = "MU-MIMO"; break;
                    case "tm6":  desc = "closed-loop rank 1"; break;
                    case "tm7":  desc = "beamforming"; break;
                    case "tm8":  desc = "dual-layer beamforming"; break;
                    case "tm9":
                    case "tm10": desc = "up to 8 layers"; break;
                    default:     desc = ""; break;
                }
                // The rank is appended only when positive, so callers pass 0 to leave it out.
                // Example: tm3 prints as TM3 open-loop MIMO.
                sb.append("MIMO   : " + formatValue(transmissionMode)
                        + (desc.length() > 0 ? "  " + desc : "")
                        + (rank > 0 ? ViewUtilsKt.concatStringInt(" \u00b7 Rank ", rank) : "")
                        + "\n");
            }
            // Shown when max tries or ramping step is known. Each of the four parts is added only
            // if its field is non-empty, and the parts are joined with a middle dot, so missing
            // fields leave no gap.
            if (!rachMaxTries.isEmpty() || !rachRampingStep.isEmpty()) {
                String a = rachPreambles.isEmpty() ? null : formatValue(rachPreambles) + " preambles";
                String b = rachTargetPower.isEmpty() ? null : "start " + formatValue(rachTargetPower);
                String c = rachRampingStep.isEmpty() ? null : "step " + formatValue(rachRampingStep);
                String d = rachMaxTries.isEmpty() ? null : ViewUtilsKt.concatThree("max ", formatValue(rachMaxTries), " tries");
                List<String> rachParts = new ArrayList<String>();
                for (String part : new String[]{a, b, c, d}) {
                    if (part != null) rachParts.add(part);
                }
                String line = TextUtils.join(" \u00b7 ", rachParts);
                sb.append("RACH   : " + line + "\n");
            }
            // Each volatile power field is read once into a local, so the null check and the later
            // intValue see the same value even if handleSignalling writes in between.
            Number ceiling = pMax;
            String enPMax = ceiling != null ? ViewUtilsKt.concatStringIntString(ceiling.intValue(), "p-Max ", " dBm") : null;
            Number nrCap = enDcMaxPower;
            String enDc = nrCap != null ? ViewUtilsKt.concatStringIntString(nrCap.intValue(), "EN-DC max ", " dBm") : null;
            Number rs = refSignalPower;
            String enRs = rs != null ? ViewUtilsKt.concatStringIntString(rs.intValue(), "RS ", " dBm") : null;
            Number p0 = p0NominalPusch;
            String enP0 = p0 != null ? ViewUtilsKt.concatStringIntString(p0.intValue(), "P0 PUSCH ", " dBm") : null;
            List<String> parts = new ArrayList<String>();
            for (String part : new String[]{enPMax, enDc, enRs, enP0}) {
                if (part != null) parts.add(part);
            }
            if (!parts.isEmpty()) {
                sb.append("Power  : " + TextUtils.join(" \u00b7 ", parts) + "\n");
            }
            // pci stays -1 until a message that set a tracked field also carried a non-negative
            // PCI.
            if (pci >= 0) sb.append("         config of PCI " + pci + "\n");
        } else {
            sb.append("\n[Bearers & cell config]\n");
            sb.append(SignallingCapture.capturing
                    ? "QCI / MIMO / RACH / Power: waiting for signalling (toggle airplane mode once)\n"
                    : "QCI / MIMO / RACH / Power: start the RRC capture (root) in the RRC tab\n");
        }

        // Only show the modem's uplink power when it fits the PUSCH power model within 6 dB.
        String ul = "";
        if (SignallingCapture.hasRecentSample()) {
            int pl = SignallingCapture.pathloss, tx = SignallingCapture.puschTxPower, f = SignallingCapture.tpcFi, rb = SignallingCapture.rbCount;
            Integer p0 = p0NominalPusch;
            Double al = alpha;
            // Needs both P0 nominal and alpha decoded and at least one RB; 0 RB would make log10
            // negative infinity.
            if (p0 != null && al != null && rb >= 1) {
                // The predicted open-loop power is α·pathloss + P0 nominal + P0 UE, and a reading
                // passes only within 6 dB of 10·log10(RB) + prediction + f(i). Example: α 0.8,
                // pathloss 100, P0 -100, P0 UE 0 give -20; with 10 RB and f(i) 2 the model is -8,
                // so a Tx from -14 to -2 dBm passes.
                double pred = al * pl + (p0 + p0UePusch);
                if (!(Math.abs(tx - (Math.log10(rb) * 10 + pred + f)) > 6.0)) {
                    int ceil = getMaxPower();
                    // The shown Tx is clamped to the getMaxPower ceiling, and the raw value is
                    // reported as the need when it reaches it. Example: tx 25 with ceiling 23
                    // shows 23 and at max (needs 25).
                    int shown = Math.min(tx, ceil);
                    String atMax = tx >= ceil ? ViewUtilsKt.concatStringIntString(tx, "  at max (needs ", ")") : "";
                    ul += "\n[Uplink power]  (modem)\n"
                            + "Pathloss : " + pl + " dB\n"
                            + ViewUtilsKt.concatMixedFiveB("PUSCH Tx : ", shown, " dBm", atMax, "\n")
                            + "TPC f(i) : " + (f > 0 ? "+" : "") + f + " dB \u00b7 " + rb + " RB\n";
                }
            }
        }
        sb.append(ul);

        final long now = android.os.SystemClock.elapsedRealtime();
        Integer preamble = SignallingCapture.prachTxPower;
        // Ages in whole seconds, measured against elapsedRealtime; a negative age means the stamp
        // is ahead of now.
        long ageRach = (now - SignallingCapture.lastRachMillis) / 1000;
        Integer ta = SignallingCapture.timingAdvance;
        long ageTa = (now - SignallingCapture.lastTaMillis) / 1000;

        Integer expected = null;
        String s = rachTargetPower;
        // Takes the first signed integer in the target power text, e.g. dBm-104 yields -104. No
        // number leaves target null, which skips the expected-power check.
        Matcher matcher = Pattern.compile("-?\\d+").matcher(s);
        Integer target = null;
        if (matcher.find(0)) {
            try {
                target = Integer.valueOf(Integer.parseInt(matcher.group()));
            } catch (NumberFormatException ignore) {
                target = null;
            }
        }
        // Expected first-preamble power is pathloss plus target, e.g. 100 + (-104) = -4 dBm. A
        // pathloss of 0 or less disables it.
        if (SignallingCapture.pathloss > 0 && target != null) {
            expected = SignallingCapture.pathloss + target.intValue();
        }

        // Keep only recent, plausible readings.
        if (preamble != null && (ageRach < 0L || ageRach > 600L)) preamble = null;
        // The lower bound is 3 dB under the smaller of the ceiling and the expected power, and the
        // upper bound is 1 dB over the ceiling. With ceiling 23 and expected -4, readings from -7
        // to 24 dBm are kept; without an expected value only the age check applies.
        if (preamble != null && expected != null) {
            int max = getMaxPower();
            int low = Math.min(max, expected.intValue()) - 3;
            // Drop readings far below the expected start power or above the cap.
            if (preamble.intValue() < low || preamble.intValue() > getMaxPower() + 1) preamble = null;
        }
        // Each TA step is about 78.12 m.
        if (ta != null && (ageTa < 0L || ageTa > 600L)) ta = null;

        // The section appears only when at least one of the two readings survives the checks.
        if (preamble != null || ta != null) {
            sb.append("\n[Last RACH]  (modem)\n");
            if (preamble != null) sb.append("PRACH Tx : " + preamble + " dBm  (" + ageRach + " s ago)\n");
            if (ta != null) {
                // Distance rounded to whole metres in US locale, e.g. TA 10 gives about 781 m.
                String meters = String.format(java.util.Locale.US, "%.0f", ta.intValue() * 78.12);
                sb.append("TA       : " + ta + "  (~" + meters + " m, " + ageTa + " s ago)\n");
            }
        }
        return sb.toString();
    }

    /** Depth-first search for a key, skipping non-string keys and NR-side branches. */
    public static Object findValue(Object node, String key) {
        // A map's own key wins over anything nested in it; after that, entries are searched in
        // iteration order and list elements in order. A key mapped to null makes that map return
        // null, so the search goes on through the parent's other branches.
        if (node instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) node;
            if (m.containsKey(key)) return m.get(key);
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Object k = e.getKey();
                Object v = e.getValue();
                String ks = k instanceof String ? (String) k : null;
                // Skips non-string keys, keys starting with nr- or scg-, and keys that contain
                // "NR".
                if (ks == null || StringsKt.contains(ks, "NR", false) || ks.startsWith("nr-") || ks.startsWith("scg-")) continue;
                Object r = findValue(v, key);
                if (r != null) return r;
            }
        } else if (node instanceof List) {
            for (Object o : (List<?>) node) {
                Object r = findValue(o, key);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Finds the first p-MaxEUTRA-r15 value anywhere in the tree. */
    public static Object findMaxEutraPower(Object node) {
        // Unlike findValue, this search descends into every branch, including NR and SCG ones. The
        // order is the same: the map's own key first, then its values in iteration order.
        if (node instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) node;
            if (m.containsKey("p-MaxEUTRA-r15")) return m.get("p-MaxEUTRA-r15");
            for (Object v : m.values()) {
                Object r = findMaxEutraPower(v);
                if (r != null) return r;
            }
        } else if (node instanceof List) {
            for (Object o : (List<?>) node) {
                Object r = findMaxEutraPower(o);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Callers pass only non-null values; the text is the value's own toString, so an enum decoded
     * as tm3 stays tm3.
     */
    public static String toText(Object v) { return v.toString() != null ? v.toString() : ""; }

    /**
     * Only Number values convert, truncating through intValue. Anything else, such as numeric
     * text, gives null, so the caller leaves its field unchanged.
     */
    public static Integer toInteger(Object v) { return (v instanceof Number) ? Integer.valueOf(((Number) v).intValue()) : null; }

    /** Applies one decoded NAS or RRC message. */
    public static void handleSignalling(SignalSample2 m) {
        if ("NAS".equals(m.channel)) {
            // ESM message: activate default (0xC1) or dedicated (0xC5) EPS bearer context request.
            byte[] b;
            try {
                b = RrcSchemaDecoder.INSTANCE.hexToBytes(m.hex);
            } catch (Exception ignore) {
                return;
            }
            // Needs at least five bytes and discriminator 2 in the low nibble of the first byte.
            // The high nibble is the bearer identity, and byte 2 is the message type.
            if (b.length < 5 || (b[0] & 0x0F) != 2) return;
            int ebi = (b[0] & 0xFF) >> 4;
            int o = 4;
            int mt = b[2] & 0xFF;
            // The QoS length is at byte 3 for a default request and at byte 4 for a dedicated one,
            // and the QCI is the byte after it. Example: bytes 62 00 C1 01 09 give EBI 6, QoS
            // length 1 and QCI 9.
            if (mt == 0xC1) o = 3;
            else if (mt != 0xC5) return;
            int qciAt = o + 1;
            if (qciAt >= b.length) return;
            int qosLen = b[o] & 0xFF;
            // Rejects bearer identities outside 5 to 15 and an empty QoS; QCI 0 and 255 are
            // rejected below.
            if (qosLen < 1 || ebi < 5 || ebi >= 16) return;
            int qci = b[qciAt] & 0xFF;
            if (qci < 1 || qci >= 0xFF) return;
            String apn = "";
            if (mt == 0xC1) {
                // For a default bearer, the APN length byte follows the QoS and the next byte is
                // the first label's length. Only that first label is kept, and only when it is 1
                // to 62 bytes long and lies fully inside the message.
                int po = qciAt + qosLen;
                if (po + 1 < b.length) {
                    // first APN label
                    int labelLen = b[po + 1] & 0xFF;
                    if (1 <= labelLen && labelLen < 63 && po + 2 + labelLen <= b.length)
                        apn = new String(b, po + 2, labelLen, Charsets.US_ASCII);
                }
            }
            // An APN with any character other than a letter, digit, hyphen or dot is blanked, and
            // the bearer is still stored.
            for (int i = 0; i < apn.length(); i++) {
                char ch = apn.charAt(i);
                boolean cont = Character.isLetterOrDigit(ch) || ch == '-' || ch == '.';
                if (!cont) { apn = ""; break; }
            }
            // A later message for the same EBI replaces its entry; entries are removed only by
            // reset.
            cells.put(ebi, new ThresholdEntry(ebi, qci, apn));
            return;
        }
        // Messages on other channels are treated as a decoded RRC tree held in cache, with count
        // taken as the PCI.
        if ("NR".equals(m.channel)) return;

        Object raw = m.cache;
        if (raw == null) return;
        int pciVal = m.count;
        // Set only by transmission mode, p-Max, RS power, P0 nominal or any RACH config. Alpha, P0
        // UE and the EN-DC cap do not set it, so alone they never move pci.
        boolean got = false;

        Object phyCfg = findValue(raw, "physicalConfigDedicated");
        if (phyCfg != null) {
            // The r10 form is preferred over the plain transmission mode when both are present.
            Object tm = findValue(phyCfg, "transmissionMode-r10");
            if (tm == null) tm = findValue(phyCfg, "transmissionMode");
            if (tm != null) { transmissionMode = toText(tm); got = true; }
        }
        // p-Max is only taken from messages that carry cellAccessRelatedInfo.
        if (findValue(raw, "cellAccessRelatedInfo") != null) {
            Object pMaxV = findValue(raw, "p-Max");
            if (pMaxV != null) {
                Integer v = toInteger(pMaxV);
                if (v != null) { pMax = v.intValue(); got = true; }
            }
        }
        Object refPow = findValue(raw, "referenceSignalPower");
        if (refPow != null) {
            Integer v = toInteger(refPow);
            if (v != null) { refSignalPower = v.intValue(); got = true; }
        }
        Object p0 = findValue(raw, "p0-NominalPUSCH");
        if (p0 != null) { Integer v = toInteger(p0); if (v != null) { p0NominalPusch = v.intValue(); got = true; } }
        Object ulCommon = findValue(raw, "uplinkPowerControlCommon");
        if (ulCommon != null) {
            Object al = findValue(ulCommon, "alpha");
            if (al != null) {
                Double d = null;
                String s = toText(al);
                // al0 and al1 map directly, and two-digit forms are read as tenths, e.g. al07
                // gives 0.7. Any other text leaves alpha unchanged.
                if (s.equals("al0")) { d = Double.valueOf(0.0); }
                else if (s.equals("al1")) { d = Double.valueOf(1.0); }
                else {
                    String t = StringsKt.removePrefix(s, "al");
                    if (s.startsWith("al") && t.length() == 2) {
                        boolean digits = true;
                        for (int i = 0; i < t.length(); i++) if (!Character.isDigit(t.charAt(i))) { digits = false; break; }
                        if (digits) d = Double.valueOf(Integer.parseInt(t) / 10.0);
                    }
                }
                if (d != null) { alpha = d.doubleValue(); }
            }
        }
        Object p0Ue = findValue(raw, "p0-UE-PUSCH");
        if (p0Ue != null) { Integer v = toInteger(p0Ue); if (v != null) { p0UePusch = v.intValue(); } }
        // Any decoded EN-DC cap replaces the previous one, and only reset clears it, so
        // getMaxPower keeps preferring it.
        Object endc = findMaxEutraPower(raw);
        if (endc != null) { Integer v = toInteger(endc); if (v != null) { enDcMaxPower = Integer.valueOf(v.intValue()); } }

        // Any rach-ConfigCommon counts as an update even if none of its four fields is present;
        // each field found overwrites only its own string.
        Object rach = findValue(raw, "rach-ConfigCommon");
        if (rach != null) {
            got = true;
            Object v = findValue(rach, "numberOfRA-Preambles");
            if (v != null) { rachPreambles = toText(v); }
            Object r = findValue(rach, "powerRampingStep");
            if (r != null) { rachRampingStep = toText(r); }
            Object tp = findValue(rach, "preambleInitialReceivedTargetPower");
            if (tp != null) { rachTargetPower = toText(tp); }
            Object mx = findValue(rach, "preambleTransMax");
            if (mx != null) { rachMaxTries = toText(mx); }
        }
        if (got && pciVal >= 0) pci = pciVal;
    }

    /**
     * Expected UE ceiling for LTE: EN-DC cap when present, else LTE p-Max,
     * else 23 dBm.
     */
    public static int getMaxPower() {
        // Examples: EN-DC 20 with p-Max 23 gives 20, p-Max 23 alone gives 23, and neither falls
        // back to 23.
        Integer enDc = enDcMaxPower;
        if (enDc == null) enDc = pMax;
        return enDc != null ? enDc.intValue() : 23;
    }

    /** Turns an RRC enum value into display text. */
    public static String formatValue(String value) {
        // The dBm test ignores case and runs before the dB test, because dBm also starts with dB.
        // So dBm-104 becomes -104 dBm and dB2 becomes 2 dB.
        if (StringsKt.startsWith(value, "dBm", false)) return StringsKt.removePrefix(value, "dBm") + " dBm";
        if (value.startsWith("dB")) return StringsKt.removePrefix(value, "dB") + " dB";
        // Examples: n64 gives 64 and nx stays nx; a bare n gives an empty string, since nothing is
        // left to fail the digit test.
        if (value.startsWith("n")) {
            String rest = StringsKt.drop(value, 1);
            boolean digits = true;
            for (int i = 0; i < rest.length(); i++) {
                if (!Character.isDigit(rest.charAt(i))) { digits = false; break; }
            }
            // An n-prefixed value is shortened only when dropping the n leaves only digits; otherwise it
            // falls through unchanged.
            if (digits) return StringsKt.drop(value, 1);
        }
        // Example: tm10 becomes TM10.
        if (value.startsWith("tm")) return value.toUpperCase(java.util.Locale.ROOT);
        return value;
    }

    /**
     * Restores every field to its starting value: empty strings, null powers, P0 UE 0 and pci -1.
     * The report then falls back to the capture hint.
     */
    public static void reset() {
        cells.clear();
        transmissionMode = "";
        pMax = null;
        refSignalPower = null;
        p0NominalPusch = null;
        alpha = null;
        p0UePusch = 0;
        enDcMaxPower = null;
        rachPreambles = "";
        rachRampingStep = "";
        rachTargetPower = "";
        rachMaxTries = "";
        pci = -1;
    }
}
