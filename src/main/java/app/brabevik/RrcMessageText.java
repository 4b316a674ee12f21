/*
 * Turns a decoded LTE RRC message into a short, readable, multi-line summary, with the text chosen
 * by the sample's label. The message arrives as nested maps and lists. describe picks the message
 * body and its critical-extension content, then switches on the label to build text. The format
 * helpers turn reported indices into dBm or dB text, and bandName maps an EARFCN to a band. Three
 * static maps hold the measurement objects, report configs and measId links that
 * RRCConnectionReconfiguration messages add or remove. describeMeasId reads them back when a
 * MeasurementReport is described, so reconfigurations must pass through describe before the
 * reports that use their measIds, or those reports show only the bare number.
 */
package app.brabevik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Has only static members, and its state lives in static maps. Every describe call in the process
 * reads and writes the same measurement tables.
 */
public abstract class RrcMessageText {
    // Measurement configuration kept across reconfigurations, keyed by measObjectId, reportConfigId and measId
    public static final HashMap measObjects = new HashMap();
    /**
     * Maps a reportConfigId (Integer) to the text produced by describeReportConfig. Like
     * measObjects, it changes only when a reconfiguration's remove or add/mod lists are processed
     * in describe.
     */
    public static final HashMap reportConfigs = new HashMap();
    /**
     * Maps measId (Integer) to a Pair of measObjectId and reportConfigId, both Integers.
     * Descriptions are looked up when needed, so later changes to objects or report configs show
     * in them.
     */
    public static final HashMap measIds = new HashMap();

    // Maps an EARFCN to its LTE band name, or an empty string when the range is not known
    public static String bandName(int earfcn) {
        // Ranges are half-open and checked in ascending order, so each EARFCN matches at most one
        // band. For example, 1300 lies in [1200, 1950) and gives "B3". A negative value, or one
        // between the listed ranges such as 5000, falls through every test and gives "".
        if (earfcn >= 0 && earfcn < 600) {
            return "B1";
        }
        if (600 <= earfcn && earfcn < 1200) {
            return "B2";
        }
        if (1200 <= earfcn && earfcn < 1950) {
            return "B3";
        }
        if (1950 <= earfcn && earfcn < 2400) {
            return "B4";
        }
        if (2400 <= earfcn && earfcn < 2650) {
            return "B5";
        }
        if (2750 <= earfcn && earfcn < 3450) {
            return "B7";
        }
        if (3450 <= earfcn && earfcn < 3800) {
            return "B8";
        }
        if (6150 <= earfcn && earfcn < 6450) {
            return "B20";
        }
        if (9210 <= earfcn && earfcn < 9660) {
            return "B28";
        }
        if (37750 <= earfcn && earfcn < 38250) {
            return "B38";
        }
        if (38250 <= earfcn && earfcn < 38650) {
            return "B39";
        }
        if (38650 <= earfcn && earfcn < 39650) {
            return "B40";
        }
        if (39650 <= earfcn && earfcn < 41590) {
            return "B41";
        }
        if (41590 <= earfcn && earfcn < 43590) {
            return "B42";
        }
        return (43590 <= earfcn && earfcn < 45590) ? "B43" : "";
    }

    // Builds a readable summary of a decoded RRC message
    public static String describe(SignalSample2 sample, Object decoded) {
        // Filled only in the SystemInformation case: either the text of all SIB items, or an empty
        // string when the SIB list is missing.
        String sibText;
        // A null decoded tree gives an empty summary instead of reaching any of the lookups below.
        if (decoded == null) {
            return "";
        }
        // Every case appends to this one builder, and its content is the return value. A label
        // with no matching case leaves it empty.
        StringBuilder out = new StringBuilder();
        // The message.c1 choice must be a map whose first value is the message body. A missing or
        // non-map choice ends the method with an empty string.
        Object messageChoice = RrcSchemaDecoder.walkPath(decoded, "message", "c1");
        Map map = messageChoice instanceof Map ? (Map) messageChoice : null;
        if (map == null) {
            return "";
        }
        // firstOrNull gives null for an empty map, and every case below then works with a null
        // body.
        Object body = CollectionsKt.firstOrNull(map.values());
        // critical starts as the criticalExtensions node. When that node's c1 is a map with a
        // non-null first value, critical is replaced by that value, so the reconfiguration and
        // release lookups start at the message-specific content. If c1 is missing, not a map or
        // empty, critical stays at criticalExtensions itself.
        Object critical = RrcSchemaDecoder.findByKey(body, "criticalExtensions");
        if (critical != null) {
            Object criticalChoice = RrcSchemaDecoder.walkPath(critical, "c1");
            Map criticalMap = criticalChoice instanceof Map ? (Map) criticalChoice : null;
            if (criticalMap != null) {
                Collection values = criticalMap.values();
                Object first = values != null ? CollectionsKt.firstOrNull(values) : null;
                if (first != null) {
                    critical = first;
                }
            }
        } else {
            // critical is already null on this branch. The assignment only keeps it defined the
            // same way on both paths.
            critical = null;
        }
        // Only the labels listed as cases add text. Any other label, or a known label whose fields
        // are all missing, returns an empty string.
        switch (sample.label) {
            case "MeasurementReport":
                // measResults is searched for in the body. A missing measId prints as "measId
                // null", and the link lookup is skipped.
                Object measResults = RrcSchemaDecoder.findByKey(body, "measResults");
                Integer measId = asInteger(RrcSchemaDecoder.walkPath(measResults, "measId"));
                out.append("measId " + measId);
                if (measId != null) {
                    // describeMeasId returns null when no earlier reconfiguration linked this
                    // measId. Only the number is then shown, with no " = " part.
                    String measIdText = describeMeasId(measId.intValue());
                    if (measIdText != null) {
                        out.append(" = ");
                        out.append(measIdText);
                    }
                }
                // The serving-cell RSRP and RSRQ indices go through formatRsrp and formatRsrq, so
                // a missing field shows "?" instead of failing the whole summary.
                out.append(ViewUtilsKt.concatFourStrings("\nServing: RSRP ", formatRsrp(RrcSchemaDecoder.walkPath(measResults, "measResultPCell", "rsrpResult")), " \u00b7 RSRQ ", formatRsrq(RrcSchemaDecoder.walkPath(measResults, "measResultPCell", "rsrqResult")), "\n"));
                Object neighCells = RrcSchemaDecoder.walkPath(measResults, "measResultNeighCells");
                Object eutraResults = RrcSchemaDecoder.walkPath(neighCells, "measResultListEUTRA");
                // Each neighbour list (EUTRA, UTRA, GERAN) is optional. A value that is not a List
                // is treated as absent and adds no lines.
                List eutraList = eutraResults instanceof List ? (List) eutraResults : null;
                if (eutraList != null) {
                    for (Object neighbour : eutraList) {
                        Object neighbourPci = RrcSchemaDecoder.walkPath(neighbour, "physCellId");
                        // One line per LTE neighbour. The PCI is printed as decoded, and a missing
                        // measResult field shows "?".
                        out.append("Neighbour PCI " + neighbourPci + ": RSRP " + formatRsrp(RrcSchemaDecoder.walkPath(neighbour, "measResult", "rsrpResult")) + " \u00b7 RSRQ " + formatRsrq(RrcSchemaDecoder.walkPath(neighbour, "measResult", "rsrqResult")) + "\n");
                    }
                }
                Object utraResults = RrcSchemaDecoder.walkPath(neighCells, "measResultListUTRA");
                List utraList = utraResults instanceof List ? (List) utraResults : null;
                if (utraList != null) {
                    for (Object utraCell : utraList) {
                        // The value printed after "3G PSC" comes from an "fdd" key when one is
                        // found, and otherwise from physCellId. When both are missing it prints
                        // "null".
                        Object psc = RrcSchemaDecoder.findByKey(utraCell, "fdd");
                        if (psc == null) {
                            psc = RrcSchemaDecoder.findByKey(utraCell, "physCellId");
                        }
                        Integer rscpValue = asInteger(RrcSchemaDecoder.findByKey(utraCell, "utra-RSCP"));
                        // The RSCP index minus 115 is printed as dBm, so an index of 40 gives
                        // "RSCP -75 dBm". A missing index prints "null dBm".
                        out.append("3G PSC " + psc + ": RSCP " + (rscpValue != null ? Integer.valueOf(rscpValue.intValue() - 115) : null) + " dBm\n");
                    }
                }
                Object geranResults = RrcSchemaDecoder.walkPath(neighCells, "measResultListGERAN");
                List geranList = geranResults instanceof List ? (List) geranResults : null;
                if (geranList != null) {
                    for (Object geranCell : geranList) {
                        // The GERAN ARFCN is printed as decoded, with no band lookup.
                        Object arfcn = RrcSchemaDecoder.findByKey(geranCell, "arfcn");
                        Integer rssiValue = asInteger(RrcSchemaDecoder.findByKey(geranCell, "rssi"));
                        // The RSSI index minus 110 is printed as dBm, so 30 gives "-80 dBm". A
                        // missing index prints "null".
                        out.append("2G ARFCN " + arfcn + ": RSSI " + (rssiValue != null ? Integer.valueOf(rssiValue.intValue() - 110) : null) + " dBm\n");
                    }
                }
                // The r10 serving-frequency list is searched for anywhere in measResults. Entries
                // without measResultSCell-r10 are skipped, and only RSRP is shown for the others.
                Object servFreqResults = RrcSchemaDecoder.findByKey(measResults, "measResultServFreqList-r10");
                List servFreqList = servFreqResults instanceof List ? (List) servFreqResults : null;
                if (servFreqList != null) {
                    Iterator servFreqIterator = servFreqList.iterator();
                    while (servFreqIterator.hasNext()) {
                        Object servFreq = servFreqIterator.next();
                        Object servFreqId = RrcSchemaDecoder.walkPath(servFreq, "servFreqId-r10");
                        Object sCellResult = RrcSchemaDecoder.walkPath(servFreq, "measResultSCell-r10");
                        if (sCellResult != null) {
                            out.append("SCell " + servFreqId + ": RSRP " + formatRsrp(RrcSchemaDecoder.walkPath(sCellResult, "rsrpResultSCell-r10")) + "\n");
                        }
                    }
                    break;
                }
                break;
            case "SystemInformation":
                // SIB lines go into a separate builder and are appended to the output once, after
                // every item is processed.
                StringBuilder sibBuilder = new StringBuilder();
                Object sibTypeAndInfo = RrcSchemaDecoder.findByKey(body, "sib-TypeAndInfo");
                List sibList = sibTypeAndInfo instanceof List ? (List) sibTypeAndInfo : null;
                if (sibList != null) {
                    for (Object sibItem : sibList) {
                        Map sibMap = sibItem instanceof Map ? (Map) sibItem : null;
                        if (sibMap != null) {
                            Set entrySet = sibMap.entrySet();
                            // Each list item is a map whose first entry's key names the SIB, such
                            // as "sib3", and whose value holds its content. Items that are not
                            // maps or have no entries are skipped silently.
                            Map.Entry entry = entrySet != null ? (Map.Entry) CollectionsKt.firstOrNull(entrySet) : null;
                            if (entry != null) {
                                String sibName = String.valueOf(entry.getKey());
                                Object value = entry.getValue();
                                // Known SIB names get their own wording. Both break, which leaves
                                // only this inner switch, and continue move on to the next item.
                                switch (sibName) {
                                    case "sib2":
                                        sibBuilder.append("SIB2: common radio settings");
                                        // Each SIB2 field is added only when it is found, so the
                                        // line may be just "SIB2: common radio settings".
                                        Object ulBandwidth = RrcSchemaDecoder.findByKey(value, "ul-Bandwidth");
                                        if (ulBandwidth != null) {
                                            sibBuilder.append(" \u00b7 UL bandwidth " + ulBandwidth);
                                        }
                                        Object pMax = RrcSchemaDecoder.findByKey(value, "p-Max");
                                        if (pMax != null) {
                                            ViewUtilsKt.appendObjectGroup(" \u00b7 p-Max ", pMax, " dBm", sibBuilder);
                                        }
                                        sibBuilder.append("\n");
                                        break;
                                    case "sib3":
                                        // Each SIB3 field gets its own indented line, and missing
                                        // fields add nothing.
                                        sibBuilder.append("SIB3 (idle reselection):\n");
                                        Object qHyst = RrcSchemaDecoder.findByKey(value, "q-Hyst");
                                        if (qHyst != null) {
                                            ViewUtilsKt.appendObjectGroup("  q-Hyst ", qHyst, " (serving bonus)\n", sibBuilder);
                                        }
                                        Object sNonIntraSearch = RrcSchemaDecoder.findByKey(value, "s-NonIntraSearch");
                                        if (sNonIntraSearch != null) {
                                            Integer nonIntraValue = asInteger(sNonIntraSearch);
                                            // The decoded value is doubled for display, so
                                            // s-NonIntraSearch 5 prints "10 dB". A non-numeric
                                            // value prints "null dB".
                                            sibBuilder.append("  s-NonIntraSearch " + (nonIntraValue != null ? Integer.valueOf(nonIntraValue.intValue() * 2) : null) + " dB (search other frequencies below this)\n");
                                        }
                                        Object threshServingLow = RrcSchemaDecoder.findByKey(value, "threshServingLow");
                                        if (threshServingLow != null) {
                                            Integer threshServingValue = asInteger(threshServingLow);
                                            // Doubled the same way: threshServingLow 3 prints "6
                                            // dB".
                                            sibBuilder.append("  threshServingLow " + (threshServingValue != null ? Integer.valueOf(threshServingValue.intValue() * 2) : null) + " dB\n");
                                        }
                                        Object servingPriority = RrcSchemaDecoder.findByKey(value, "cellReselectionPriority");
                                        if (servingPriority != null) {
                                            ViewUtilsKt.appendObjectGroup("  serving frequency priority ", servingPriority, "\n", sibBuilder);
                                        }
                                        Object sIntraSearch = RrcSchemaDecoder.findByKey(value, "s-IntraSearch");
                                        if (sIntraSearch != null) {
                                            Integer intraValue = asInteger(sIntraSearch);
                                            // Doubled the same way: s-IntraSearch 31 prints "62
                                            // dB".
                                            sibBuilder.append("  s-IntraSearch " + (intraValue != null ? Integer.valueOf(intraValue.intValue() * 2) : null) + " dB\n");
                                        }
                                        Object tReselection = RrcSchemaDecoder.findByKey(value, "t-ReselectionEUTRA");
                                        if (tReselection != null) {
                                            ViewUtilsKt.appendObjectGroup("  t-Reselection ", tReselection, " s\n", sibBuilder);
                                            break;
                                        } else {
                                            break;
                                        }
                                    case "sib4":
                                        Object neighCellList = RrcSchemaDecoder.findByKey(value, "intraFreqNeighCellList");
                                        List neighList = neighCellList instanceof List ? (List) neighCellList : null;
                                        // Only the count of intra-frequency neighbour entries is
                                        // reported. A missing or non-list value counts as 0.
                                        sibBuilder.append("SIB4: " + (neighList != null ? neighList.size() : 0) + " intra-frequency neighbour(s) with offset\n");
                                        continue;
                                    case "sib5":
                                        sibBuilder.append("SIB5 (other LTE frequencies):\n");
                                        Object interFreqList = RrcSchemaDecoder.findByKey(value, "interFreqCarrierFreqList");
                                        List interFreqs = interFreqList instanceof List ? (List) interFreqList : null;
                                        if (interFreqs != null) {
                                            for (Object interFreq : interFreqs) {
                                                // One line per inter-frequency carrier. A
                                                // non-numeric dl-CarrierFreq shows "?" through
                                                // formatEarfcn, and both thresholds are doubled, so
                                                // threshX-High 7 prints "14 dB".
                                                String earfcnText = formatEarfcn(RrcSchemaDecoder.walkPath(interFreq, "dl-CarrierFreq"));
                                                Object priority = RrcSchemaDecoder.walkPath(interFreq, "cellReselectionPriority");
                                                Integer threshHigh = asInteger(RrcSchemaDecoder.walkPath(interFreq, "threshX-High"));
                                                Integer threshHighDb = threshHigh != null ? Integer.valueOf(threshHigh.intValue() * 2) : null;
                                                Integer threshLow = asInteger(RrcSchemaDecoder.walkPath(interFreq, "threshX-Low"));
                                                sibBuilder.append("  " + earfcnText + " \u00b7 priority " + priority + " \u00b7 threshHigh " + threshHighDb + " dB \u00b7 threshLow " + (threshLow != null ? Integer.valueOf(threshLow.intValue() * 2) : null) + " dB\n");
                                            }
                                            break;
                                        } else {
                                            break;
                                        }
                                    case "sib6":
                                        sibBuilder.append("SIB6 (3G frequencies):\n");
                                        Object utraFddList = RrcSchemaDecoder.findByKey(value, "carrierFreqListUTRA-FDD");
                                        List utraFdds = utraFddList instanceof List ? (List) utraFddList : null;
                                        if (utraFdds != null) {
                                            for (Object utraFdd : utraFdds) {
                                                Object uarfcn = RrcSchemaDecoder.walkPath(utraFdd, "carrierFreq");
                                                // The UARFCN and priority are printed exactly as
                                                // decoded, with no conversion or band lookup.
                                                sibBuilder.append("  UARFCN " + uarfcn + " \u00b7 priority " + RrcSchemaDecoder.walkPath(utraFdd, "cellReselectionPriority") + "\n");
                                            }
                                            break;
                                        } else {
                                            break;
                                        }
                                    case "sib7":
                                        // SIB7 gets only a fixed line, and none of its content is
                                        // read.
                                        sibBuilder.append("SIB7: 2G (GERAN) reselection frequencies\n");
                                        break;
                                    default:
                                        // Unlisted SIBs are shown by name only, so "sib13" prints
                                        // "SIB13". Locale.US keeps the upper-casing independent of
                                        // the device's default locale.
                                        Locale locale = Locale.US;
                                        String upperCase = sibName.toUpperCase(locale);
                                        sibBuilder.append(upperCase);
                                        sibBuilder.append("\n");
                                        continue;
                                }
                            }
                        }
                    }
                    // When sib-TypeAndInfo is missing or not a list, this section adds nothing to
                    // the output.
                    sibText = sibBuilder.toString();
                } else {
                    sibText = "";
                }
                out.append(sibText);
                break;
            case "RRCConnectionReject":
                // waitTime is shown as decoded, wrapped in fixed wording that gives seconds as the
                // unit.
                Object waitTime = RrcSchemaDecoder.findByKey(body, "waitTime");
                if (waitTime != null) {
                    ViewUtilsKt.appendObjectGroup("Wait ", waitTime, " s before retrying.\n", out);
                    break;
                } else {
                    break;
                }
            case "RRCConnectionReconfiguration":
                // A mobilityControlInfo node under the message-specific content marks the
                // reconfiguration as a handover. Without it, no handover text is written.
                Object mobility = RrcSchemaDecoder.walkPath(critical, "mobilityControlInfo");
                if (mobility != null) {
                    Object targetPciObject = RrcSchemaDecoder.walkPath(mobility, "targetPhysCellId");
                    Object targetFreq = RrcSchemaDecoder.walkPath(mobility, "carrierFreq", "dl-CarrierFreq");
                    StringBuilder handoverLine = new StringBuilder("HANDOVER COMMAND → target PCI ");
                    handoverLine.append(targetPciObject);
                    out.append(handoverLine.toString());
                    // A missing target carrier frequency is reported as "(same frequency)".
                    // Otherwise the EARFCN is shown with its band when bandName knows it.
                    out.append(targetFreq != null ? ViewUtilsKt.concatTwo(" on ", formatEarfcn(targetFreq)) : " (same frequency)");
                    ViewUtilsKt.appendObjectGroup(" · T304 ", RrcSchemaDecoder.walkPath(mobility, "t304"), "\n", out);
                    String targetText;
                    // The target PCI is parsed from its string form. A missing or non-numeric
                    // value gives null, and the mod-3 check below is skipped.
                    Integer targetPci = (targetPciObject == null || (targetText = targetPciObject.toString()) == null) ? null : StringsKt.toIntOrNull(targetText);
                    int servingPci = SignallingCapture.modemPci;
                    // The comparison runs only when the serving PCI from SignallingCapture is
                    // non-negative and differs from the target. A handover to the same PCI prints
                    // no mod-3 line.
                    if (targetPci != null && servingPci >= 0 && servingPci != targetPci.intValue()) {
                        // Without a target frequency the handover stays on the serving carrier
                        boolean sameCarrier = targetFreq == null || Integer.valueOf(SignallingCapture.modemEarfcn).equals(asInteger(targetFreq));
                        // Both PCIs are reduced mod 3 and compared. Serving 101 and target 203
                        // both give 2, so the collision warning appears when they share a carrier.
                        // 101 and 202 give 2 and 1, which prints "(different, good)".
                        int servingMod = servingPci % 3;
                        int targetMod = targetPci.intValue() % 3;
                        out.append("Serving PCI " + servingPci + " -> target PCI " + targetPci + ": mod 3 = " + servingMod + " / " + targetMod);
                        if (servingMod == targetPci.intValue() % 3) {
                            out.append(sameCarrier ? "  WARNING: equal mod 3 on the same carrier, the two cells collide on the same reference-signal subcarriers (consider a PCI change).\n" : " (equal, but different carrier: no collision)\n");
                        } else {
                            out.append(" (different, good)\n");
                        }
                    }
                    // Ends the handover block with a blank line, whether or not the mod-3 line was
                    // added.
                    out.append("\n");
                }
                // Within measConfig, the shared maps are updated before any text is built, so the
                // lines below already reflect this message.
                Object measConfig = RrcSchemaDecoder.walkPath(critical, "measConfig");
                if (measConfig != null) {
                    StringBuilder measText = new StringBuilder("MEASUREMENT SETTINGS from the network:\n");
                    // The three remove lists run before any add/mod list, so an id both removed
                    // and added in one message ends up holding the new description. Entries are
                    // plain ids, and a non-numeric one becomes null, which matches no stored key
                    // because only non-null ids are put.
                    Object objectsToRemove = RrcSchemaDecoder.walkPath(measConfig, "measObjectToRemoveList");
                    List objectRemoveList = objectsToRemove instanceof List ? (List) objectsToRemove : null;
                    HashMap objectMap = measObjects;
                    if (objectRemoveList != null) {
                        Iterator objectIterator = objectRemoveList.iterator();
                        while (objectIterator.hasNext()) {
                            Object removedObject = objectIterator.next();
                            Integer removedObjectId = asInteger(removedObject);
                            objectMap.remove(removedObjectId);
                        }
                    }
                    Object reportsToRemove = RrcSchemaDecoder.walkPath(measConfig, "reportConfigToRemoveList");
                    List reportRemoveList = reportsToRemove instanceof List ? (List) reportsToRemove : null;
                    HashMap reportMap = reportConfigs;
                    if (reportRemoveList != null) {
                        Iterator reportIterator = reportRemoveList.iterator();
                        while (reportIterator.hasNext()) {
                            Object removedReport = reportIterator.next();
                            Integer removedReportId = asInteger(removedReport);
                            reportMap.remove(removedReportId);
                        }
                    }
                    Object measIdsToRemove = RrcSchemaDecoder.walkPath(measConfig, "measIdToRemoveList");
                    List measIdRemoveList = measIdsToRemove instanceof List ? (List) measIdsToRemove : null;
                    // Removing a measId drops only its link. The object and report config it
                    // pointed to stay stored unless their own remove lists name them.
                    HashMap measIdMap = measIds;
                    if (measIdRemoveList != null) {
                        Iterator measIdIterator = measIdRemoveList.iterator();
                        while (measIdIterator.hasNext()) {
                            Object removedMeasId = measIdIterator.next();
                            Integer removedId = asInteger(removedMeasId);
                            measIdMap.remove(removedId);
                        }
                    }
                    Object objectsToAdd = RrcSchemaDecoder.walkPath(measConfig, "measObjectToAddModList");
                    List objectAddList = objectsToAdd instanceof List ? (List) objectsToAdd : null;
                    if (objectAddList != null) {
                        for (Object addedObject : objectAddList) {
                            // Entries without a numeric measObjectId are ignored. Otherwise the
                            // new description replaces any earlier one for the same id.
                            Integer objectId = asInteger(RrcSchemaDecoder.walkPath(addedObject, "measObjectId"));
                            if (objectId != null) {
                                objectMap.put(objectId, describeMeasObject(RrcSchemaDecoder.walkPath(addedObject, "measObject")));
                            }
                        }
                    }
                    Object reportsToAdd = RrcSchemaDecoder.walkPath(measConfig, "reportConfigToAddModList");
                    List reportAddList = reportsToAdd instanceof List ? (List) reportsToAdd : null;
                    if (reportAddList != null) {
                        for (Object addedReport : reportAddList) {
                            // Same rule for report configs: a numeric reportConfigId is needed,
                            // and a later add/mod overwrites the stored description.
                            Integer reportId = asInteger(RrcSchemaDecoder.walkPath(addedReport, "reportConfigId"));
                            if (reportId != null) {
                                reportMap.put(reportId, describeReportConfig(RrcSchemaDecoder.walkPath(addedReport, "reportConfig")));
                            }
                        }
                    }
                    // Collects only the measIds added or modified by this message, for the listing
                    // below. Links kept from earlier messages are not repeated.
                    ArrayList addedMeasIds = new ArrayList();
                    Object measIdsToAdd = RrcSchemaDecoder.walkPath(measConfig, "measIdToAddModList");
                    List measIdAddList = measIdsToAdd instanceof List ? (List) measIdsToAdd : null;
                    if (measIdAddList != null) {
                        for (Object addedMeasId : measIdAddList) {
                            Integer newMeasId = asInteger(RrcSchemaDecoder.walkPath(addedMeasId, "measId"));
                            if (newMeasId != null) {
                                Integer linkedObject = asInteger(RrcSchemaDecoder.walkPath(addedMeasId, "measObjectId"));
                                // A missing object or report id in the link becomes 0.
                                // describeMeasId then falls back to "object 0" or "report config
                                // 0" unless something is stored under id 0.
                                int linkedObjectId = linkedObject != null ? linkedObject.intValue() : 0;
                                Integer linkedReport = asInteger(RrcSchemaDecoder.walkPath(addedMeasId, "reportConfigId"));
                                measIdMap.put(newMeasId, new Pair(Integer.valueOf(linkedObjectId), Integer.valueOf(linkedReport != null ? linkedReport.intValue() : 0)));
                                addedMeasIds.add(newMeasId);
                            }
                        }
                    }
                    // New measIds are listed in ascending order, not message order. Each line is
                    // built by describeMeasId from the updated maps, so it can combine objects
                    // added now with report configs added earlier.
                    Iterator sortedIterator = CollectionsKt.sorted(addedMeasIds).iterator();
                    while (sortedIterator.hasNext()) {
                        int sortedMeasId = ((Number) sortedIterator.next()).intValue();
                        measText.append(ViewUtilsKt.concatMixedFiveB("• measId ", sortedMeasId, " = ", describeMeasId(sortedMeasId), "\n"));
                    }
                    // Without new measIds, list the added objects and report configs on their own
                    if (addedMeasIds.isEmpty()) {
                        // These lines are rebuilt from the message rather than read from the maps,
                        // and their ids are printed as decoded, even when non-numeric.
                        Object objectsAgain = RrcSchemaDecoder.walkPath(measConfig, "measObjectToAddModList");
                        List objectList = objectsAgain instanceof List ? (List) objectsAgain : null;
                        if (objectList != null) {
                            for (Object objectEntry : objectList) {
                                Object listedObjectId = RrcSchemaDecoder.walkPath(objectEntry, "measObjectId");
                                String objectDescription = describeMeasObject(RrcSchemaDecoder.walkPath(objectEntry, "measObject"));
                                measText.append("• object " + listedObjectId + ": " + objectDescription + "\n");
                            }
                        }
                        Object reportsAgain = RrcSchemaDecoder.walkPath(measConfig, "reportConfigToAddModList");
                        List reportList = reportsAgain instanceof List ? (List) reportsAgain : null;
                        if (reportList != null) {
                            for (Object reportEntry : reportList) {
                                Object listedReportId = RrcSchemaDecoder.walkPath(reportEntry, "reportConfigId");
                                String reportDescription = describeReportConfig(RrcSchemaDecoder.walkPath(reportEntry, "reportConfig"));
                                measText.append("• report " + listedReportId + ": " + reportDescription + "\n");
                            }
                        }
                    }
                    Object sMeasure = RrcSchemaDecoder.walkPath(measConfig, "s-Measure");
                    if (sMeasure != null) {
                        Integer sMeasureValue = asInteger(sMeasure);
                        int sMeasureIndex = sMeasureValue != null ? sMeasureValue.intValue() : 0;
                        // An s-Measure of 0, or a non-numeric value, prints "off". Any other index
                        // is shown as the index minus 140, so 57 gives -83 dBm.
                        measText.append(sMeasureIndex == 0 ? "s-Measure off: neighbours always measured\n" : ViewUtilsKt.concatStringIntString(sMeasureIndex - 140, "s-Measure ", " dBm: neighbours measured only when serving RSRP is below this\n"));
                    }
                    Object measGapConfig = RrcSchemaDecoder.walkPath(measConfig, "measGapConfig");
                    // Gaps are reported only when measGapConfig carries a setup branch. A release
                    // branch or a missing config adds nothing.
                    if (measGapConfig != null && RrcSchemaDecoder.walkPath(measGapConfig, "setup") != null) {
                        measText.append("Measurement gaps ON (needed to measure other frequencies / 3G / 2G)\n");
                    }
                    Object filterCoefficient = RrcSchemaDecoder.findByKey(measConfig, "filterCoefficientRSRP");
                    if (filterCoefficient != null) {
                        ViewUtilsKt.appendObjectGroup("L3 filter RSRP: ", filterCoefficient, "\n", measText);
                    }
                    // A trailing blank line separates the measurement block from any bearer or
                    // carrier-aggregation text that follows.
                    String measSummary = measText.append("\n").toString();
                    out.append(measSummary);
                }
                if (RrcSchemaDecoder.walkPath(critical, "radioResourceConfigDedicated") != null) {
                    Object dedicated = RrcSchemaDecoder.walkPath(critical, "radioResourceConfigDedicated");
                    Object drbObject = RrcSchemaDecoder.walkPath(dedicated, "drb-ToAddModList");
                    List drbList = drbObject instanceof List ? (List) drbObject : null;
                    // A missing or non-list drb-ToAddModList counts as 0 and prints no bearer
                    // line.
                    int size = drbList != null ? drbList.size() : 0;
                    if (size > 0) {
                        out.append("Radio bearers: " + size + " data bearer(s) set up.\n");
                    }
                    Object transmissionMode = RrcSchemaDecoder.findByKey(dedicated, "transmissionMode-r10");
                    if (transmissionMode != null) {
                        ViewUtilsKt.appendObjectGroup("Transmission mode: ", transmissionMode, "\n", out);
                    }
                    Object drxConfig = RrcSchemaDecoder.findByKey(dedicated, "drx-Config");
                    // DRX is reported only for a setup branch, not when the configuration is
                    // released.
                    if (drxConfig != null && RrcSchemaDecoder.walkPath(drxConfig, "setup") != null) {
                        out.append("DRX (battery saving) configured.\n");
                    }
                }
                if (RrcSchemaDecoder.findByKey(critical, "sCellToAddModList-r10") != null) {
                    Object sCellObject = RrcSchemaDecoder.findByKey(critical, "sCellToAddModList-r10");
                    List sCellList = sCellObject instanceof List ? (List) sCellObject : null;
                    // The count uses 0 when the value is not a list. Only SCells with a
                    // physCellId-r10 get their own line, and their carrier shows "?" when
                    // dl-CarrierFreq-r10 is missing.
                    out.append("Carrier aggregation: " + (sCellList != null ? sCellList.size() : 0) + " secondary cell(s) added");
                    if (sCellList != null) {
                        Iterator sCellIterator = sCellList.iterator();
                        while (sCellIterator.hasNext()) {
                            Object sCell = sCellIterator.next();
                            Object sCellPci = RrcSchemaDecoder.findByKey(sCell, "physCellId-r10");
                            Object sCellFreq = RrcSchemaDecoder.findByKey(sCell, "dl-CarrierFreq-r10");
                            if (sCellPci != null) {
                                out.append("\n  SCell PCI " + sCellPci + " · " + formatEarfcn(sCellFreq));
                            }
                        }
                    }
                    out.append("\n");
                    break;
                }
                break;
            case "SystemInformationBlockType1":
                Object cellAccess = RrcSchemaDecoder.walkPath(body, "cellAccessRelatedInfo");
                Object cellIdentityObject = RrcSchemaDecoder.walkPath(cellAccess, "cellIdentity");
                // The cell identity and TAC are used only when decoded as strings of binary
                // digits, which are parsed in base 2 below.
                String cellIdentity = cellIdentityObject instanceof String ? (String) cellIdentityObject : null;
                Object tacObject = RrcSchemaDecoder.walkPath(cellAccess, "trackingAreaCode");
                String tac = tacObject instanceof String ? (String) tacObject : null;
                // The 28-bit cell identity is the eNB id followed by an 8-bit cell id
                if (cellIdentity != null && cellIdentity.length() == 28) {
                    long cellId = Long.parseLong(cellIdentity, 2);
                    // For example, cellId 25601 splits into eNB 100 (25601 >> 8) and cell 1 (25601
                    // & 255). Identities not exactly 28 characters long are skipped.
                    out.append("Cell id " + cellId + " = eNB " + (cellId >> 8) + " · cell " + (cellId & 255) + "\n");
                }
                if (tac != null) {
                    // No length check is done here. A TAC string holding anything other than
                    // binary digits makes Long.parseLong throw NumberFormatException.
                    out.append("TAC " + Long.parseLong(tac, 2) + "\n");
                }
                Object qRxLevMin = RrcSchemaDecoder.findByKey(body, "q-RxLevMin");
                if (qRxLevMin != null) {
                    Integer qRxLevValue = asInteger(qRxLevMin);
                    // q-RxLevMin is doubled for display, so -64 prints "-128 dBm". A non-numeric
                    // value prints "null".
                    out.append("q-RxLevMin " + (qRxLevValue != null ? Integer.valueOf(qRxLevValue.intValue() * 2) : null) + " dBm (minimum level to camp)\n");
                }
                Object freqBand = RrcSchemaDecoder.findByKey(body, "freqBandIndicator");
                if (freqBand != null) {
                    ViewUtilsKt.appendObjectGroup("Band ", freqBand, "\n", out);
                }
                Object cellBarred = RrcSchemaDecoder.findByKey(body, "cellBarred");
                if (cellBarred != null) {
                    ViewUtilsKt.appendObjectGroup("Cell barred: ", cellBarred, "\n", out);
                    break;
                }
                break;
            case "RRCConnectionRelease":
                // The cause, redirect and priority list are read from the message-specific release
                // content held in critical.
                Object releaseCause = RrcSchemaDecoder.walkPath(critical, "releaseCause");
                if (releaseCause != null) {
                    ViewUtilsKt.appendObjectGroup("Cause: ", releaseCause, "\n", out);
                }
                Object redirected = RrcSchemaDecoder.walkPath(critical, "redirectedCarrierInfo");
                if (redirected instanceof Map) {
                    // The redirect map's first entry names the target system, and its value holds
                    // the carrier. CollectionsKt.first throws NoSuchElementException if the map is
                    // empty.
                    Map.Entry redirectEntry = (Map.Entry) CollectionsKt.first(((Map) redirected).entrySet());
                    Object redirectKey = redirectEntry.getKey();
                    Object redirectValue = redirectEntry.getValue();
                    out.append("Redirect to ");
                    // An eutra value goes through formatEarfcn, utra-FDD prints the raw UARFCN,
                    // and geran prints just "2G". Any other key is printed by name.
                    out.append(Objects.equals(redirectKey, "eutra") ? ViewUtilsKt.concatTwo("LTE ", formatEarfcn(redirectValue)) : Objects.equals(redirectKey, "utra-FDD") ? "3G UARFCN " + redirectValue : Objects.equals(redirectKey, "geran") ? "2G" : String.valueOf(redirectKey));
                    out.append("\n");
                }
                Object priorityListObject = RrcSchemaDecoder.findByKey(critical, "freqPriorityListEUTRA");
                List priorityList = priorityListObject instanceof List ? (List) priorityListObject : null;
                if (priorityList != null) {
                    out.append("Idle priorities: ");
                    // A limit of -1 means no truncation, so every entry is joined with ", ".
                    // ValueFormatter.CELL_PCI_OFFSET is the transform applied to each entry before
                    // joining.
                    out.append(CollectionsKt.joinToString(priorityList, ", ", "", "", -1, "...", ValueFormatter.CELL_PCI_OFFSET));
                    out.append("\n");
                    break;
                }
                break;
            case "RRCConnectionRequest":
                Object cause = RrcSchemaDecoder.findByKey(body, "establishmentCause");
                if (cause != null) {
                    // The raw cause is printed first, followed by a plain-language gloss in
                    // parentheses. An unlisted cause repeats its raw text, giving "Cause: x (x)".
                    out.append("Cause: " + cause + " (");
                    String causeText = cause.toString();
                    switch (causeText) {
                        case "emergency":
                            causeText = "emergency call";
                            break;
                        case "highPriorityAccess":
                            causeText = "high priority access";
                            break;
                        case "mo-Data":
                            causeText = "phone wants to send data";
                            break;
                        case "mo-Signalling":
                            causeText = "phone signalling, e.g. TAU";
                            break;
                        case "mo-VoiceCall-v1280":
                            causeText = "voice call";
                            break;
                        case "mt-Access":
                            causeText = "answer to paging";
                            break;
                    }
                    out.append(causeText);
                    out.append(")\n");
                    break;
                }
                break;
            case "RRCConnectionReestablishmentRequest":
                Object reestablishmentCause = RrcSchemaDecoder.findByKey(body, "reestablishmentCause");
                Object lastServingPci = RrcSchemaDecoder.findByKey(body, "physCellId");
                // Both values are printed as decoded, and a missing one prints as "null".
                out.append("Cause: " + reestablishmentCause + " · last serving PCI " + lastServingPci + "\n");
                break;
        }
        String result = out.toString();
        return result;
    }

    // One decimal place, with a trailing ".0" removed
    public static String formatDecimal(double d) {
        // Locale.US fixes the decimal separator to a dot, which the ".0" suffix removal depends
        // on. So -10.0 becomes "-10", while -7.5 stays "-7.5".
        return StringsKt.removeSuffix(String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(d)}, 1)), ".0");
    }

    /**
     * Non-numeric input gives "?". For a number, the band from bandName is added in parentheses
     * only when it is non-empty, so 1300 shows with "B3" and 5000 shows without a band.
     */
    public static String formatEarfcn(Object value) {
        Integer earfcn = asInteger(value);
        if (earfcn != null) {
            int intValue = earfcn.intValue();
            String bandName = bandName(intValue);
            return bandName.length() == 0 ? ViewUtilsKt.concatStringInt("EARFCN ", intValue) : ViewUtilsKt.concatMixedFiveB("EARFCN ", intValue, " (", bandName, ")");
        }
        return "?";
    }

    // Formats a value reported in half-dB steps
    public static String formatHalfDb(Object value) {
        // The index is halved, so 3 gives "1.5 dB" and 4 gives "2 dB" after formatDecimal drops
        // ".0". Non-numeric input gives "?".
        Number asInteger = asInteger(value);
        if (asInteger != null) {
            String text = formatDecimal(asInteger.intValue() / 2.0d) + " dB";
            if (text != null) {
                return text;
            }
        }
        return "?";
    }

    /**
     * Accepts any Number and narrows it with intValue, so 3.9 becomes 3 and a Long beyond the int
     * range wraps. Strings, even numeric ones, and null give null, which every caller treats as a
     * missing value.
     */
    public static Integer asInteger(Object value) {
        Number number = value instanceof Number ? (Number) value : null;
        if (number != null) {
            return Integer.valueOf(number.intValue());
        }
        return null;
    }

    // Describes a measId through its linked report config and measurement object
    public static String describeMeasId(int measId) {
        String objectFallback;
        // The pair is read at call time, so a report config or object replaced by a later
        // reconfiguration changes the text of every measId linked to it.
        Pair link = (Pair) measIds.get(Integer.valueOf(measId));
        if (link == null) {
            return null;
        }
        int objectId = ((Number) link.getFirst()).intValue();
        int reportId = ((Number) link.getSecond()).intValue();
        // An id with no stored description falls back to "report config N", and the object lookup
        // below falls back to "object N" the same way.
        String reportText = (String) reportConfigs.get(Integer.valueOf(reportId));
        if (reportText == null) {
            reportText = ViewUtilsKt.concatStringInt("report config ", reportId);
        }
        String objectText = (String) measObjects.get(Integer.valueOf(objectId));
        if (objectText == null) {
            objectFallback = ViewUtilsKt.concatStringInt("object ", objectId);
            objectText = objectFallback;
        }
        // The result puts the report description first, then " · on ", then the object
        // description.
        return ViewUtilsKt.joinThree(reportText, " · on ", objectText);
    }

    public static String describeMeasObject(Object measObject) {
        // Branches are tried in the order EUTRA, UTRA, GERAN, NR r15. The first one present
        // decides the text, and none of them gives "object".
        Object eutra = RrcSchemaDecoder.walkPath(measObject, "measObjectEUTRA");
        if (eutra != null) {
            String carrierText = formatEarfcn(RrcSchemaDecoder.walkPath(eutra, "carrierFreq"));
            Object cellsToAdd = RrcSchemaDecoder.walkPath(eutra, "cellsToAddModList");
            List cellList = cellsToAdd instanceof List ? (List) cellsToAdd : null;
            if (cellList != null && !cellList.isEmpty()) {
                // Per-cell offsets are added only when cellsToAddModList is a non-empty list. Each
                // entry is formatted by ValueFormatter.CELL_PCI_DEFAULT.
                carrierText = carrierText + " · offsets: " + CollectionsKt.joinToString(cellList, ", ", "", "", -1, "...", ValueFormatter.CELL_PCI_DEFAULT);
            }
            Object offsetFreq = RrcSchemaDecoder.walkPath(eutra, "offsetFreq");
            // offsetFreq is appended as decoded and is left out when missing.
            return offsetFreq != null ? carrierText + " · offsetFreq " + offsetFreq : carrierText;
        }
        Object utra = RrcSchemaDecoder.walkPath(measObject, "measObjectUTRA");
        if (utra != null) {
            return "3G UARFCN " + RrcSchemaDecoder.walkPath(utra, "carrierFreq");
        }
        if (RrcSchemaDecoder.walkPath(measObject, "measObjectGERAN") != null) {
            return "2G GERAN carriers";
        }
        Object nr = RrcSchemaDecoder.walkPath(measObject, "measObjectNR-r15");
        return nr != null ? "5G NR-ARFCN " + RrcSchemaDecoder.findByKey(nr, "carrierFreq-r15") : "object";
    }

    public static String describeReportConfig(Object reportConfig) {
        String eventText;
        // The EUTRA report config is preferred. The inter-RAT one is used only when EUTRA is
        // absent, and having neither gives "other report config".
        Object config = RrcSchemaDecoder.walkPath(reportConfig, "reportConfigEUTRA");
        Object interRat = RrcSchemaDecoder.walkPath(reportConfig, "reportConfigInterRAT");
        if (config == null && (config = interRat) == null) {
            return "other report config";
        }
        Object triggerType = RrcSchemaDecoder.walkPath(config, "triggerType");
        Object event = RrcSchemaDecoder.walkPath(triggerType, "event");
        // Without an event, a periodical trigger produces periodic text. Having neither gives the
        // bare "report config".
        if (event == null) {
            Object periodical = RrcSchemaDecoder.walkPath(triggerType, "periodical");
            if (periodical == null) {
                return "report config";
            }
            Object purposeObject = RrcSchemaDecoder.walkPath(periodical, "purpose");
            Object interval = RrcSchemaDecoder.walkPath(config, "reportInterval");
            if (interval == null) {
                interval = "";
            }
            // A missing purpose becomes empty text, and a missing interval prints nothing after
            // "every". reportCGI ignores the interval entirely.
            String purpose = (purposeObject != null ? purposeObject : "").toString();
            return Objects.equals(purpose, "reportStrongestCells") ? "Periodic: strongest cells every " + interval : Objects.equals(purpose, "reportCGI") ? "Report CGI (read neighbour cell identity)" : "Periodic: " + purpose + " every " + interval;
        }
        Object eventIdObject = RrcSchemaDecoder.walkPath(event, "eventId");
        Map map = eventIdObject instanceof Map ? (Map) eventIdObject : null;
        // A non-map eventId gives the bare "event", without hysteresis or time-to-trigger.
        if (map == null) {
            return "event";
        }
        // The eventId map's first key names the event, and its value holds that event's thresholds
        // or offsets. CollectionsKt.first throws on an empty map.
        Map.Entry entry = (Map.Entry) CollectionsKt.first(map.entrySet());
        String eventId = String.valueOf(entry.getKey());
        Object value = entry.getValue();
        // Hysteresis is shown in half-dB steps, or "?" when missing. timeToTrigger is shown as
        // decoded or "?". The upper-cased trigger quantity appears only in the A3 text.
        String hysteresis = formatHalfDb(RrcSchemaDecoder.walkPath(event, "hysteresis"));
        Object timeToTrigger = RrcSchemaDecoder.walkPath(event, "timeToTrigger");
        if (timeToTrigger == null) {
            timeToTrigger = "?";
        }
        Object quantityObject = RrcSchemaDecoder.walkPath(config, "triggerQuantity");
        if (quantityObject == null) {
            quantityObject = "";
        }
        String quantity = quantityObject.toString();
        Locale locale = Locale.US;
        String upperCase = quantity.toUpperCase(locale);
        // Each known event reads its own threshold keys from the event value. The B1 and B2 NR
        // variants share wording and fall back to the NR key when the plain one is absent. Unknown
        // ids are printed by name, and every result gets hysteresis and time-to-trigger appended.
        switch (eventId) {
            case "eventA1":
                eventText = ViewUtilsKt.concatTwo("A1: serving better than ", formatThreshold(RrcSchemaDecoder.walkPath(value, "a1-Threshold")));
                break;
            case "eventA2":
                eventText = ViewUtilsKt.concatTwo("A2: serving worse than ", formatThreshold(RrcSchemaDecoder.walkPath(value, "a2-Threshold")));
                break;
            case "eventA3":
                // The A3 offset is in half-dB steps, so a3-Offset 6 prints "3 dB", followed by the
                // trigger quantity such as "(RSRP)".
                eventText = ViewUtilsKt.concatFourStrings("A3: neighbour better than serving by ", formatHalfDb(RrcSchemaDecoder.walkPath(value, "a3-Offset")), " (", upperCase, ")");
                break;
            case "eventA4":
                eventText = ViewUtilsKt.concatTwo("A4: neighbour better than ", formatThreshold(RrcSchemaDecoder.walkPath(value, "a4-Threshold")));
                break;
            case "eventA5":
                eventText = "A5: serving worse than " + formatThreshold(RrcSchemaDecoder.walkPath(value, "a5-Threshold1")) + " and neighbour better than " + formatThreshold(RrcSchemaDecoder.walkPath(value, "a5-Threshold2"));
                break;
            case "eventA6-r10":
                eventText = "A6: neighbour better than SCell by ".concat(formatHalfDb(RrcSchemaDecoder.walkPath(value, "a6-Offset-r10")));
                break;
            case "eventB1":
            case "eventB1-NR-r15":
                // b1-Threshold is tried first. When it is missing, the NR r15 threshold key is
                // used, and formatThreshold prints "?" if neither is a map.
                Object b1Threshold = RrcSchemaDecoder.findByKey(value, "b1-Threshold");
                if (b1Threshold == null) {
                    b1Threshold = RrcSchemaDecoder.findByKey(value, "b1-ThresholdNR-r15");
                }
                eventText = ViewUtilsKt.concatTwo("B1: other system (3G/2G/NR) better than ", formatThreshold(b1Threshold));
                break;
            case "eventB2":
            case "eventB2-NR-r15":
                String b2Threshold1 = formatThreshold(RrcSchemaDecoder.findByKey(value, "b2-Threshold1"));
                Object b2Threshold2 = RrcSchemaDecoder.findByKey(value, "b2-Threshold2");
                if (b2Threshold2 == null) {
                    b2Threshold2 = RrcSchemaDecoder.findByKey(value, "b2-Threshold2NR-r15");
                }
                eventText = "B2: serving worse than " + b2Threshold1 + " and other system better than " + formatThreshold(b2Threshold2);
                break;
            default:
                eventText = eventId;
                break;
        }
        return eventText + " · hysteresis " + hysteresis + " · TTT " + timeToTrigger;
    }

    // Converts a reported RSRP index to dBm
    public static String formatRsrp(Object value) {
        // The index minus 140 is printed in dBm, so 50 gives "-90 dBm". A non-numeric value gives
        // "?".
        Number asInteger = asInteger(value);
        if (asInteger != null) {
            String concatIntAndString = ViewUtilsKt.concatIntAndString(asInteger.intValue() - 140, " dBm");
            if (concatIntAndString != null) {
                return concatIntAndString;
            }
        }
        return "?";
    }

    // Converts a reported RSRQ index to dB
    public static String formatRsrq(Object value) {
        Number asInteger = asInteger(value);
        if (asInteger != null) {
            // The index minus 40 is halved, so 20 gives "-10 dB" and 25 gives "-7.5 dB". A
            // non-numeric value gives "?".
            String text = formatDecimal((asInteger.intValue() - 40) / 2.0d) + " dB";
            if (text != null) {
                return text;
            }
        }
        return "?";
    }

    public static String formatThreshold(Object threshold) {
        Object level;
        // A threshold must be a map keyed by its quantity. Keys are checked in a fixed order and
        // the first present one decides the text. A non-map gives "?", and a map with no known key
        // is printed through its toString.
        if (!(threshold instanceof Map)) {
            return "?";
        }
        Map map = (Map) threshold;
        Object rsrp = map.get("threshold-RSRP");
        if (rsrp != null) {
            return "RSRP ".concat(formatRsrp(rsrp));
        }
        Object rsrq = map.get("threshold-RSRQ");
        if (rsrq != null) {
            return "RSRQ ".concat(formatRsrq(rsrq));
        }
        Object sinr = map.get("threshold-SINR-r13");
        if (sinr != null) {
            Number sinrValue = asInteger(sinr);
            // The SINR index is halved, then 23 is subtracted, so 40 gives "-3 dB". A non-numeric
            // value passes null into the text.
            String sinrText = sinrValue != null ? formatDecimal((sinrValue.intValue() / 2.0d) - 23) : null;
            return ViewUtilsKt.concatThree("SINR ", sinrText, " dB");
        }
        Object rscp = map.get("utra-RSCP");
        if (rscp != null) {
            Number rscpValue = asInteger(rscp);
            Object rscpLevel = null;
            if (rscpValue != null) {
                // The RSCP index minus 115 is printed as dBm, so 40 gives "-75 dBm". A non-numeric
                // value prints "null dBm".
                rscpLevel = Integer.valueOf(rscpValue.intValue() - 115);
            }
            return "UTRA RSCP " + String.valueOf(rscpLevel) + " dBm";
        }
        Object ecNo = map.get("utra-EcN0");
        if (ecNo != null) {
            Number ecNoValue = asInteger(ecNo);
            String ecNoText = null;
            if (ecNoValue != null) {
                // The Ec/No index is halved, then 24.5 is subtracted, so 20 gives "-14.5 dB".
                ecNoText = formatDecimal((ecNoValue.intValue() / 2.0d) - 24.5d);
            }
            return ViewUtilsKt.concatThree("UTRA Ec/No ", ecNoText, " dB");
        }
        Object geran = map.get("threshold-GERAN");
        if (geran != null) {
            Number geranValue = asInteger(geran);
            if (geranValue != null) {
                // The GERAN RSSI index minus 110 is printed as dBm, so 30 gives "-80 dBm".
                level = Integer.valueOf(geranValue.intValue() - 110);
                return "GERAN RSSI " + String.valueOf(level) + " dBm";
            }
            level = null;
            return "GERAN RSSI " + String.valueOf(level) + " dBm";
        }
        Object nrRsrp = map.get("nr-RSRP-r15");
        if (nrRsrp != null) {
            Number nrRsrpValue = asInteger(nrRsrp);
            if (nrRsrpValue != null) {
                // The NR RSRP index minus 156 is printed as dBm, so 70 gives "-86 dBm".
                level = Integer.valueOf(nrRsrpValue.intValue() - 156);
                return "NR RSRP " + String.valueOf(level) + " dBm";
            }
            level = null;
            return "NR RSRP " + String.valueOf(level) + " dBm";
        }
        Object nrRsrq = map.get("nr-RSRQ-r15");
        if (nrRsrq != null) {
            Number nrRsrqValue = asInteger(nrRsrq);
            // The NR RSRQ index is halved, then 43 is subtracted, so 50 gives "-18 dB".
            return ViewUtilsKt.concatThree("NR RSRQ ", nrRsrqValue != null ? formatDecimal((nrRsrqValue.intValue() / 2.0d) - 43) : null, " dB");
        }
        Object nrSinr = map.get("nr-SINR-r15");
        if (nrSinr == null) {
            return threshold.toString();
        }
        Number nrSinrValue = asInteger(nrSinr);
        // The NR SINR index is halved, then 23 is subtracted, so 46 gives "0 dB" after
        // formatDecimal drops the ".0".
        return ViewUtilsKt.concatThree("NR SINR ", nrSinrValue != null ? formatDecimal((nrSinrValue.intValue() / 2.0d) - 23) : null, " dB");
    }
}
