/*
 * Maps a single input value according to the fixed kind chosen at construction, turning it into
 * text or applying it as a side effect. Kind 0 quotes a string for CSV, kind 1 parses a
 * tab-separated line into a TrackPoint or MapMark appended to p's lists, and kinds 2 and 3 render
 * a CellRecord as one line. Any other kind reads a SignalSample2 by its label, records RRC events
 * and map samples through p, and reads or updates ReselectionLadder state. That state is read and
 * written only while holding the ReselectionLadder.INSTANCE lock, and steeringList is locked
 * inside it.
 */
package app.brabevik

import java.util.Date

/**
 * Kinds 0, 2 and 3 return a String and every other kind returns Unit; an input of the wrong type
 * fails its cast with ClassCastException.
 */
class LogRecordMapper(private val p: CellMonitor, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val line = value as String
                // A field is wrapped in quotes only if it holds a comma, quote or newline, and
                // inner quotes are doubled, so a"b becomes "a""b" while abc passes through
                // unchanged.
                val needsQuote = line.contains(',') || line.contains('"') || line.contains('\n')
                return if (needsQuote) "\"" + line.replace("\"", "\"\"") + "\"" else line
            }
            1 -> {
                val line = value as String
                // The first field is the record tag; a line with an unknown tag or too few fields
                // is ignored, and a malformed number throws NumberFormatException.
                val parts = line.split('\t')
                when {
                    // A P line needs fields 1 to 11 and anything past them is ignored; toBoolean
                    // yields true only for "true" in any case, and the last two TrackPoint
                    // arguments are always Int.MAX_VALUE and 0.
                    parts[0] == "P" && parts.size >= 12 -> p.cellRecords += TrackPoint(
                        parts[1].toDouble(), parts[2].toDouble(), parts[3].toDouble(), parts[4].toLong(),
                        parts[5].toInt(), parts[6].toInt(), parts[7].toInt(), parts[8].toInt(),
                        parts[9].toInt(), parts[10].toInt(), parts[11].toBoolean(), Int.MAX_VALUE, 0)
                    // The last field of an M line stores newlines as a literal backslash-n, which
                    // is turned back into real line breaks here.
                    parts[0] == "M" && parts.size >= 8 -> p.events += MapMark(
                        parts[1].toDouble(), parts[2].toDouble(), parts[3], parts[4].toInt(),
                        parts[5], parts[6], parts[7].replace("\\n", "\n"))
                }
            }
            2 -> {
                val r = value as CellRecord
                return "${r.tech} PCI ${p.formatValue(r.pci)}  RSRP ${p.formatValue(r.rsrp)} dBm  SINR ${p.formatValue(r.sinr)} dB"
            }
            3 -> {
                val r = value as CellRecord
                return "${r.tech} pci=${p.formatValue(r.pci)} arfcn=${p.formatValue(r.arfcn)}"
            }
            else -> {
                val dm = value as SignalSample2
                // This suffix, built from the sample's count and duration, is appended to every
                // event and sample text below.
                val how = "PCI ${dm.count} \u00b7 ${dm.duration}"
                when (dm.label) {
                    "RRCConnectionReconfiguration" -> {
                        // Handover command: the first line of the message, capitalized, names the event.
                        if ("HANDOVER COMMAND" in dm.text) {
                            // The message text must contain HANDOVER COMMAND, and its first line
                            // supplies the name, so a first line of HANDOVER COMMAND is logged as
                            // "RRC Handover command · from PCI …"; this local kind shadows the
                            // constructor property.
                            val kind = dm.text.lineSequence().first().lowercase().replaceFirstChar { it.uppercase() }
                            p.recordEvent("RRC $kind \u00b7 from $how", true)
                        }
                    }
                    "RRCConnectionReestablishmentReject" -> {
                        p.recordEvent("RRC re-establishment reject (drop) \u00b7 $how", true)
                        // The sample falls back to p.lastLocation when no recent location is
                        // returned, and it is stamped with the current wall-clock time formatted
                        // by p.timeFormat, not the message time.
                        p.recentLocation().let { loc ->
                            p.addSample(loc ?: p.lastLocation, 2, "DROP",
                                "RRC re-establishment reject",
                                "${p.timeFormat.format(Date())}\n$how")
                        }
                    }
                    "RRCConnectionReestablishmentRequest" -> {
                        // The cause is added only when the first line of the text starts with
                        // Cause; otherwise the event text gets no cause tag.
                        val cause = dm.text.lineSequence().firstOrNull()?.takeIf { it.startsWith("Cause") }
                        val causeTag = if (cause != null) " \u00b7 $cause" else ""
                        p.recordEvent("RRC re-establishment request (radio link failure) \u00b7 $how$causeTag", true)
                        p.recentLocation().let { loc ->
                            p.addSample(loc ?: p.lastLocation, 2, "RLF",
                                "RRC re-establishment",
                                "${p.timeFormat.format(Date())}\n$how")
                        }
                    }
                    "MobilityFromEUTRACommand" -> {
                        p.recordEvent("RRC mobility from LTE (to 3G/2G) \u00b7 $how", true)
                    }
                    "RRCConnectionReject" -> p.recordEvent("RRC connection reject \u00b7 $how", true)
                    "RRCConnectionRelease" -> {
                        // The ladder lock is held because the steering text reads carriers and
                        // servingEarfcn, which the SystemInformation branch rewrites under the
                        // same lock.
                        val steering = synchronized(ReselectionLadder.INSTANCE) {
                            val carrierFreqs = RrcSchemaDecoder.findByKey(dm.cache, "freqPriorityListEUTRA") as? List<*>
                            val redirected = RrcSchemaDecoder.findByKey(dm.cache, "redirectedCarrierInfo")
                            // When neither key is present the result is null, so no event or
                            // sample is produced and steeringList is not touched.
                            if (carrierFreqs == null && redirected == null) null
                            else buildString {
                                if (carrierFreqs != null && carrierFreqs.isNotEmpty()) {
                                    // Entries without a carrierFreq are dropped, and a missing
                                    // priority becomes -1.
                                    val parsed = carrierFreqs.mapNotNull { item ->
                                        val freq = ReselectionLadder.toLong(RrcSchemaDecoder.walkPath(item, "carrierFreq"))
                                        freq?.let {
                                            val r = ReselectionLadder.toInteger(RrcSchemaDecoder.walkPath(item, "cellReselectionPriority"))?.toInt() ?: -1
                                            it to r
                                        }
                                    }
                                    append("RRC dedicated idle priorities: ")
                                    append(parsed.joinToString(" \u00b7 ") { "${it.first}=${it.second}" })
                                    val validity = RrcSchemaDecoder.findByKey(dm.cache, "t320")?.let { it as? Any }
                                    if (validity != null) { append(" \u00b7 valid "); append(validity.toString()) }
                                    // The carrier with the highest dedicated priority is where the phone is sent.
                                    val top = parsed.maxByOrNull { it.second }
                                    // A carrier is named only if some priority is at least 0; for
                                    // example 1300=5 and 3050=7 yields "sends the phone to 3050",
                                    // and on a tie maxByOrNull keeps the first.
                                    if (top != null && top.second >= 0) {
                                        append(" \u2192 sends the phone to "); append(top.first)
                                    }
                                    // Known carriers (SIB5 list and serving) that got no dedicated priority.
                                    val seen = parsed.map { it.first }.toSet()
                                    // The starved list joins the carriers from the last stored
                                    // SIB5 with the serving EARFCN, then keeps only positive
                                    // values absent from the dedicated list.
                                    @Suppress("UNCHECKED_CAST")
                                    val starved = ((ReselectionLadder.carriers as List<LadderEntry>).map { it.earfcn } + ReselectionLadder.servingEarfcn)
                                        .filterNotNull()
                                        .filter { it > 0 && it !in seen }
                                    if (starved.isNotEmpty()) {
                                        append(" \u00b7 blocked meanwhile: ")
                                        append(starved.joinToString(", "))
                                    }
                                }
                                // Only the first entry of the redirect map is used, and a
                                // separator is added only if priority text already precedes it.
                                if (redirected is Map<*, *>) {
                                    val choice = redirected.entries.firstOrNull()
                                    if (isNotEmpty()) append(" \u00b7 ")
                                    append("redirect to ")
                                    // For an eutra target the value is shown as a Long when it
                                    // converts, and otherwise raw; an unlisted key is printed as
                                    // its own name.
                                    append(when (choice?.key) {
                                        "eutra" -> "LTE " + (ReselectionLadder.toLong(choice?.value) ?: choice?.value)
                                        "utra-FDD" -> "3G UARFCN ${choice?.value}"
                                        "geran" -> "2G"
                                        else -> choice?.key.toString()
                                    })
                                }
                            }.also {
                                // Every non-null steering text is kept, and the list holds at most
                                // 60 entries, dropping the oldest first.
                                synchronized(ReselectionLadder.steeringList) {
                                    ReselectionLadder.steeringList += it
                                    while (ReselectionLadder.steeringList.size > 60) ReselectionLadder.steeringList.removeAt(0)
                                }
                            }
                        }
                        if (steering != null) {
                            // This passes write = true as a named argument, the same flag the
                            // other branches pass positionally.
                            p.recordEvent("$steering \u00b7 $how", write = true)
                            val loc = p.recentLocation()
                            p.addSample(loc ?: p.lastLocation, 5, "STEER", "Network steering",
                                "${p.timeFormat.format(Date())}\n$how\n$steering")
                        }
                    }
                    "SystemInformation" -> {
                        // The block yields the summary text to display, or null when nothing
                        // should be shown.
                        val field = synchronized(ReselectionLadder.INSTANCE) {
                            // A message without sib-TypeAndInfo leaves the ladder untouched.
                            val blocks = RrcSchemaDecoder.findByKey(dm.cache, "sib-TypeAndInfo") as? List<*> ?: return@synchronized null
                            // The working copies start from the stored values, so a field missing
                            // from this message keeps its previous value, and nothing is stored
                            // until after the loop.
                            var serving = ReselectionLadder.servingPriority
                            var threshLow = ReselectionLadder.threshServingLow
                            var threshHigh = ReselectionLadder.threshServingHigh
                            @Suppress("UNCHECKED_CAST")
                            var freqs = ReselectionLadder.carriers as List<LadderEntry>
                            var sib3Hit = false
                            var sib5Hit = false
                            for (entry in blocks) {
                                // Each block is read as a map whose first key names the SIB type;
                                // entries that are not maps or are empty are skipped.
                                val block = (entry as? Map<*, *>)?.entries?.firstOrNull() ?: continue
                                val key = block.key.toString()
                                when (key) {
                                    "sib3" -> {
                                        sib3Hit = true
                                        serving = RrcSchemaDecoder.findByKey(block.value, "cellReselectionPriority")
                                            ?.let { ReselectionLadder.toInteger(it)?.toInt() } ?: serving
                                        // Both thresholds are doubled on the way in, so a value of
                                        // 6 is stored as 12.
                                        threshLow = RrcSchemaDecoder.findByKey(block.value, "threshServingLow")
                                            ?.let { ReselectionLadder.toInteger(it)?.toInt()?.times(2) } ?: threshLow
                                        threshHigh = RrcSchemaDecoder.findByKey(block.value, "q-RxLevMin")
                                            ?.let { ReselectionLadder.toInteger(it)?.toInt()?.times(2) } ?: threshHigh
                                    }
                                    "sib5" -> {
                                        // If SIB5 carries no carrier list, continue moves on to
                                        // the next block.
                                        val listed = (RrcSchemaDecoder.findByKey(block.value,
                                            "interFreqCarrierFreqList") as? List<*>) ?: continue
                                        // Defaults apply per missing field: priority -1, both
                                        // thresholds 0, and q-RxLevMin -70, which becomes -140
                                        // after doubling.
                                        val parsed = listed.mapNotNull { raw ->
                                            val earfcn = ReselectionLadder.toLong(RrcSchemaDecoder.walkPath(raw, "dl-CarrierFreq"))
                                            earfcn?.let { freq ->
                                                LadderEntry(
                                                    freq,
                                                    priority = ReselectionLadder.toInteger(RrcSchemaDecoder.walkPath(raw, "cellReselectionPriority"))?.toInt() ?: -1,
                                                    threshHigh = (ReselectionLadder.toInteger(RrcSchemaDecoder.walkPath(raw, "threshX-High"))?.toInt() ?: 0) * 2,
                                                    threshLow = (ReselectionLadder.toInteger(RrcSchemaDecoder.walkPath(raw, "threshX-Low"))?.toInt() ?: 0) * 2,
                                                    qRxLevMin = (ReselectionLadder.toInteger(RrcSchemaDecoder.walkPath(raw, "q-RxLevMin"))?.toInt() ?: -70) * 2,
                                                )
                                            }
                                        }
                                        // If no carrier parses, the stored list is kept; otherwise
                                        // the carriers are ordered by descending priority, with
                                        // ties kept in message order.
                                        if (parsed.isNotEmpty()) {
                                            freqs = parsed.sortedByDescending { it.priority }
                                            sib5Hit = true
                                        }
                                    }
                                }
                            }
                            if (!sib3Hit && !sib5Hit) return@synchronized null
                            // Commit only when SIB3 or SIB5 supplied new values.
                            ReselectionLadder.servingPriority = serving
                            ReselectionLadder.threshServingLow = threshLow
                            ReselectionLadder.threshServingHigh = threshHigh
                            // A non-positive duration leaves the stored serving EARFCN unchanged.
                            if (dm.duration > 0) ReselectionLadder.servingEarfcn = dm.duration
                            ReselectionLadder.carriers = freqs
                            if (how.isNotEmpty()) ReselectionLadder.servingLabel = how
                            // Only report when the reselection setup differs from the last one reported.
                            val carrierList = freqs.joinToString(",") { c -> "${c.earfcn}=${c.priority}" }
                            // The key joins every field that is reported; for example serving
                            // 1300, priority 5, thresholds 12 and -140, and carriers 3050=7 and
                            // 6300=3 give "1300/5/12/-140/3050=7,6300=3".
                            val key = "${ReselectionLadder.servingEarfcn}/${ReselectionLadder.servingPriority}/" +
                                "${ReselectionLadder.threshServingLow}/${ReselectionLadder.threshServingHigh}/$carrierList"
                            // note is updated only when a summary is produced, so when hasData()
                            // is false the same setup can still be reported later.
                            if (key != ReselectionLadder.note && ReselectionLadder.hasData()) {
                                ReselectionLadder.note = key
                                ReselectionLadder.summary()
                            } else null
                        }
                        if (field != null) p.showMessage(field)
                    }
                }
            }
        }
        // Only kinds 0, 2 and 3 return early with text; every other kind ends here.
        return Unit
    }
}
