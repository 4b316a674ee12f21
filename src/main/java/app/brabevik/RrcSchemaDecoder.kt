/*
 * Lazily loads three JSON type schemas from the app's assets, plain or gzipped, into this
 * singleton, and decodes hex-encoded radio messages against them with ResultPresenter. A schema
 * must be loaded before its matching decode method is called, because until then that method
 * returns null. Any decode failure also yields null. The resulting trees of maps and lists can
 * then be post-processed: hex strings under known keys are replaced by nested NR decodes, values
 * are looked up by path or by key, and the tree is rendered as indented text in which single-entry
 * enabled StringKeyMap nodes appear as a chosen alternative name.
 */
package app.brabevik

import android.content.Context
import org.json.JSONObject

object RrcSchemaDecoder {

    private var rrcTypes: JSONObject? = null
    /**
     * Unlike the other two caches, this one is a public JVM field, and decodeNestedHexFields does
     * nothing while it is null.
     */
    @JvmField var nrTypes: JSONObject? = null
    private var urrcTypes: JSONObject? = null

    @Synchronized
    fun loadRrcSchema(ctx: Context): Boolean {
        // Once the schema is cached, later calls return true without touching assets.
        // @Synchronized on the object stops two threads from parsing the same file at once.
        if (rrcTypes != null) return true
        // If the asset is missing, or the JSON or its "types" object fails to parse, the cache
        // stays null and a later call tries again.
        val json = readSchema(ctx, "rrc_schema.json") ?: return false
        return try {
            val root = JSONObject(json)
            rrcTypes = root.getJSONObject("types")
            true
        } catch (_: Exception) { false }
    }

    @Synchronized
    fun loadNrrcSchema(ctx: Context) {
        // This loader reports no result, so callers can only learn whether it succeeded by
        // checking nrTypes.
        if (nrTypes != null) return
        val json = readSchema(ctx, "nrrc_schema.json") ?: return
        try {
            val root = JSONObject(json)
            nrTypes = root.getJSONObject("types")
        } catch (_: Exception) {}
    }

    @Synchronized
    fun loadUrrcSchema(ctx: Context): Boolean {
        if (urrcTypes != null) return true
        val json = readSchema(ctx, "urrc_schema.json") ?: return false
        return try {
            val root = JSONObject(json)
            urrcTypes = root.getJSONObject("types")
            true
        } catch (_: Exception) { false }
    }

    /** Read a schema JSON from assets, trying the uncompressed name first and
     *  falling back to a gzipped variant ("<name>.gz"). */
    private fun readSchema(ctx: Context, name: String): String? {
        // Any exception while opening or reading the plain asset, including its absence, leads to
        // the gzip attempt. If both attempts fail, the result is null.
        return try {
            ctx.assets.open(name).bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            try {
                java.util.zip.GZIPInputStream(ctx.assets.open("$name.gz"))
                    .bufferedReader().use { it.readText() }
            } catch (_: Exception) { null }
        }
    }

    /**
     * Returns null for an unloaded schema, an unknown channel or any Throwable thrown while
     * decoding, so callers see no exceptions.
     */
    fun decodeChannelMessage(chan: String, hex: String): Any? {
        val types = rrcTypes ?: return null
        val messageType = channelToMessageType(chan) ?: return null
        return try {
            // Decoding starts from a {"t":"ref","r":type} node, so the top-level message type is
            // looked up by name in the loaded types table.
            ResultPresenter(types).decode(buildRefJson(messageType), BitStringValue(hexToBytes(hex)), null)
        } catch (_: Throwable) { null }
    }

    fun decodeNrMessage(messageName: String, hex: String): Any? {
        val types = nrTypes ?: return null
        // The name must be a key in the NR types table; otherwise null is returned without
        // attempting a decode.
        if (!types.has(messageName)) return null
        return try {
            ResultPresenter(types).decode(buildRefJson(messageName), BitStringValue(hexToBytes(hex)), null)
        } catch (_: Throwable) { null }
    }

    fun decodeUrrcChannel(chan: String, hex: String): Any? {
        val types = urrcTypes ?: return null
        // This table differs from channelToMessageType: it adds the SHCCH, BCCH-FACH and MSCH
        // channels and lacks BCCH-DL-SCH.
        val messageType = when (chan) {
            "DL-CCCH" -> "DL-CCCH-Message"
            "DL-DCCH" -> "DL-DCCH-Message"
            "UL-CCCH" -> "UL-CCCH-Message"
            "UL-DCCH" -> "UL-DCCH-Message"
            "DL-SHCCH" -> "DL-SHCCH-Message"
            "UL-SHCCH" -> "UL-SHCCH-Message"
            "BCCH-BCH" -> "BCCH-BCH-Message"
            "BCCH-FACH" -> "BCCH-FACH-Message"
            "PCCH" -> "PCCH-Message"
            "MCCH" -> "MCCH-Message"
            "MSCH" -> "MSCH-Message"
            else -> return null
        }
        return try {
            ResultPresenter(types).decode(buildRefJson(messageType), BitStringValue(hexToBytes(hex)), null)
        } catch (_: Throwable) { null }
    }

    /** Recursively replaces hex-string fields that carry embedded NR messages with their decoded form. */
    @JvmStatic
    fun decodeNestedHexFields(depth: Int, node: Any?): Boolean {
        // The depth cap of 40 bounds recursion. The result is true if any field anywhere below
        // this node was replaced.
        if (nrTypes == null || depth > 40) return false
        var any = false
        when (node) {
            is MutableMap<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val m = node as MutableMap<String, Any?>
                // Iterates over a copy of the keys because values are reassigned inside the loop.
                for (k in m.keys.toList()) {
                    val v = m[k]
                    val schemaType = nrTypeAliases[k]
                    // Only even-length strings of two or more characters are tried as hex, so
                    // "0A1B" is decoded as two bytes. If decoding fails, the string is kept and
                    // continue moves on to the next key.
                    if (schemaType != null && v is String && v.length >= 2 && v.length % 2 == 0) {
                        val decoded = decodeNrMessage(schemaType, v) ?: continue
                        m[k] = decoded
                        // The new tree is scanned as well, so a secondaryCellGroup string inside a
                        // decoded nr-SecondaryCellGroupConfig-r15 is expanded too.
                        decodeNestedHexFields(depth + 1, decoded)
                        any = true
                    } else if (decodeNestedHexFields(depth + 1, v)) {
                        any = true
                    }
                }
            }
            is List<*> -> {
                for (e in node) if (decodeNestedHexFields(depth + 1, e)) any = true
            }
            else -> {}
        }
        return any
    }

    /** Follows a path of list indices and map keys; null if any step does not fit. */
    @JvmStatic
    fun walkPath(root: Any?, vararg path: Any?): Any? {
        var node = root
        for (step in path) {
            // walkPath(root, "a", 0) yields root["a"][0]. An Int applied to a map, a String
            // applied to a list, or a step into a scalar gives null, as does an out-of-range
            // index. An empty path returns root itself.
            node = if (step is Int && node is List<*>) {
                node.getOrNull(step)
            } else if (step is String && node is Map<*, *>) {
                node[step]
            } else {
                return null
            }
        }
        return node
    }

    /** Depth-first search for the first value stored under [key] in nested maps and lists. */
    @JvmStatic
    fun findByKey(node: Any?, key: String): Any? {
        if (node is Map<*, *>) {
            // A direct key in this map wins over deeper matches. If the key is present with a null
            // value, null is returned at once.
            if (node.containsKey(key)) return node[key]
            for (child in node.values) {
                // A null result from a child counts as not found, so the search goes on to the
                // next sibling.
                val found = findByKey(child, key)
                if (found != null) return found
            }
        } else if (node is List<*>) {
            for (child in node) {
                val found = findByKey(child, key)
                if (found != null) return found
            }
        }
        return null
    }

    /**
     * Used for the LTE schema loaded by loadRrcSchema.
     */
    fun channelToMessageType(chan: String): String? = when (chan) {
        "UL-CCCH" -> "UL-CCCH-Message"
        "UL-DCCH" -> "UL-DCCH-Message"
        "DL-CCCH" -> "DL-CCCH-Message"
        "DL-DCCH" -> "DL-DCCH-Message"
        "BCCH-BCH" -> "BCCH-BCH-Message"
        "MCCH" -> "MCCH-Message"
        "PCCH" -> "PCCH-Message"
        "BCCH-DL-SCH" -> "BCCH-DL-SCH-Message"
        else -> null
    }

    /**
     * Maps field names found in decoded trees to the NR type used to decode their hex value.
     */
    private val nrTypeAliases = mapOf(
        "ul-DCCH-MessageNR-r15" to "UL-DCCH-Message",
        "ul-DCCH-MessageNR-r16" to "UL-DCCH-Message",
        "dl-DCCH-MessageNR-r15" to "DL-DCCH-Message",
        "nr-SecondaryCellGroupConfig-r15" to "RRCReconfiguration",
        "nr-SecondaryCellGroupConfig-r16" to "RRCReconfiguration",
        "nr-RadioBearerConfig1-r15" to "RadioBearerConfig",
        "nr-RadioBearerConfig2-r15" to "RadioBearerConfig",
        "scg-ConfigResponseNR-r15" to "RRCReconfigurationComplete",
        "scg-ConfigResponseNR-r16" to "RRCReconfigurationComplete",
        "secondaryCellGroup" to "CellGroupConfig",
        "masterCellGroup" to "CellGroupConfig",
        "nr-SCG" to "RRCReconfiguration",
        "radioBearerConfig2" to "RadioBearerConfig"
    )

    private fun buildRefJson(ref: String): JSONObject =
        JSONObject().put("t", "ref").put("r", ref)

    @JvmStatic
    fun hexToBytes(hex: String): ByteArray {
        // A trailing odd character is ignored, so "ABC" gives the single byte 0xAB. Non-hex
        // characters throw NumberFormatException, which the decode methods catch. toByte wraps
        // 0xFF to -1.
        val out = ByteArray(hex.length / 2)
        for (i in out.indices) {
            out[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }

    /**
     * Walks down a chain of single-entry enabled StringKeyMaps and returns the name of the chosen
     * alternative together with its value.
     */
    private fun unwrapChoice(v: Any?): Pair<String?, Any?> {
        var key: String? = null
        var entry = v
        while (entry is StringKeyMap && entry.enabled && entry.size == 1) {
            val single = (entry as Map<*, *>).entries.first()
            key = single.key as String
            entry = single.value
            // c1 / c2 / later are only CHOICE extension wrappers and are stepped through
            if (key != "c2" && key != "later" && key != "c1") {
                val label = (entry as? StringKeyMap)?.label
                var name = label
                // The key's prettified form replaces the label when there is no label, when the
                // label equals the key, or when the entry is itself an enabled StringKeyMap. For
                // example, "rrcConnectionSetup" becomes "RRCConnectionSetup" and
                // "ueCapabilityEnquiry" becomes "UECapabilityEnquiry".
                if (label == null || label.equals(key, ignoreCase = true) || entry !is StringKeyMap || entry.enabled) {
                    var pretty: String = key
                    when {
                        pretty.startsWith("rrc") -> pretty = "RRC" + pretty.substring(3)
                        pretty.startsWith("ue-") || pretty.startsWith("ueCap") -> pretty = "UE" + pretty.substring(2)
                    }
                    name = pretty
                }
                return Pair(name, entry)
            }
        }
        // Reached when the chain ends on c1, c2 or later, or never starts. In the latter case the
        // key is null and the value is returned unchanged.
        return Pair(key, entry)
    }

    fun toDebugString(value: Any?, title: String?): String {
        val sb = StringBuilder()
        if (title != null) sb.append(title).append('\n')
        // Each nesting level adds three spaces; the top level is indented only when a title line
        // is printed.
        appendMap(value, if (title != null) "   " else "", sb)
        return sb.toString()
    }

    private fun appendMap(node: Any?, indent: String, sb: StringBuilder) {
        if (node !is Map<*, *>) return
        for ((k, vAny) in node) {
            val key = k.toString()
            val mv = vAny
            // An enabled StringKeyMap is printed as "key : alternative", followed either by
            // indented children or by the alternative's value on the same line.
            if (mv is StringKeyMap && mv.enabled) {
                val pair = unwrapChoice(mv)
                val name = pair.first
                val inner = pair.second
                if (inner is Map<*, *> || inner is List<*>) {
                    sb.append(indent).append(key).append(" : ").append(name ?: "").append('\n')
                    if (inner is Map<*, *>) appendMap(inner, "$indent   ", sb)
                    else appendList(inner as List<*>, "$indent   ", sb)
                } else if (inner == null) {
                    sb.append(indent).append(key).append(" : ").append(name ?: "<present>").append('\n')
                } else {
                    sb.append(indent).append(key).append(" : ").append(name).append(" : ").append(formatValue(inner)).append('\n')
                }
            } else if (mv is Map<*, *>) {
                sb.append(indent).append(key).append('\n')
                appendMap(mv, "$indent   ", sb)
            } else if (mv is List<*>) {
                sb.append(indent).append(key).append('\n')
                appendList(mv, "$indent   ", sb)
            } else {
                sb.append(indent).append(key).append(" : ").append(formatValue(mv)).append('\n')
            }
        }
    }

    private fun appendList(node: List<*>, indent: String, sb: StringBuilder) {
        // A NamedList's label replaces the 1-based "item N" numbering for every element.
        val label = (node as? NamedList)?.label
        var i = 0
        for (item in node) {
            i++
            val name = label ?: "item $i"
            when {
                item is StringKeyMap && (item as StringKeyMap).enabled -> {
                    val pair = unwrapChoice(item)
                    val cname = pair.first ?: ""
                    sb.append(indent).append(name).append(" : ").append(cname)
                    val cv = pair.second
                    // A non-map choice value, including a list, is printed on the same line
                    // through formatValue.
                    if (cv != null && cv !is Map<*, *>) sb.append(" : ").append(formatValue(cv))
                    sb.append('\n')
                    if (cv is Map<*, *>) appendMap(cv, "$indent   ", sb)
                }
                item is StringKeyMap -> {
                    sb.append(indent).append(name).append('\n')
                    appendMap(item, "$indent   ", sb)
                }
                item is List<*> -> {
                    sb.append(indent).append(name).append('\n')
                    appendList(item, "$indent   ", sb)
                }
                else -> sb.append(indent).append(name).append(" : ").append(formatValue(item)).append('\n')
            }
        }
    }

    /**
     * A string of only 0s and 1s is shown as a bit string. Up to 16 bits it appears as '0101'B. A
     * longer one is converted to hex with leading zero bits dropped, so 20 ones give "0xfffff (20
     * bits)".
     */
    private fun formatValue(v: Any?): String = when (v) {
        null -> "<present>"
        is CellName -> "${v.earfcn} (${v.name})"
        is Boolean -> if (v) "TRUE" else "FALSE"
        is String -> {
            if (v.isNotEmpty() && v.all { it == '0' || it == '1' }) {
                if (v.length <= 16) "'$v'B" else {
                    val hex = java.math.BigInteger(v, 2).toString(16)
                    "0x$hex (${v.length} bits)"
                }
            } else v
        }
        else -> v.toString()
    }

    /**
     * Counts the bits needed for the values 0 to range-1. For range 5, n starts at 4 and is
     * shifted three times, giving 3. A range of 1 or less gives 0.
     */
    fun bitsNeeded(range: Long): Int {
        var n = range - 1
        var b = 0
        while (n > 0) { b++; n = n shr 1 }
        return b
    }
}
