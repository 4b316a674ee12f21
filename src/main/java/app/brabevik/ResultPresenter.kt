package app.brabevik

import org.json.JSONArray
import org.json.JSONObject

/**
 * Decodes ASN.1 unaligned PER (UPER) from a schema of named types, the "types" object of an RRC
 * schema asset. A type is either a type name (a string) or an object whose "t" says its kind:
 *
 * - `{"t":"ref","r":"Name"}` the named type
 * - `{"t":"seq","f":[FIELD…],"ext":true,"add":[FIELD | {"g":[FIELD…]} | null …]}` SEQUENCE; a FIELD
 *   is `{"n":"name","ty":TYPE}` with `"opt":true` for OPTIONAL or `"def":value` for DEFAULT. "ext"
 *   marks the extension marker, "add" lists the extension additions in order, a group as "g",
 *   and null for an addition the schema leaves out (it is skipped).
 * - `{"t":"choice","a":[{"n":"name","ty":TYPE}…],"ext":true,"add":[ALT | null …]}` CHOICE
 * - `{"t":"enum","v":["a","b"…],"ext":true,"add":["c"…]}` ENUMERATED
 * - `{"t":"int","lo":0,"hi":503,"ext":true}` INTEGER; without "hi" semi-constrained, without "lo"
 *   unconstrained
 * - `{"t":"bool"}`, `{"t":"null"}`
 * - `{"t":"bits","lo":28,"hi":28,"ext":true}` BIT STRING and `{"t":"octets",…}` OCTET STRING, with
 *   their SIZE; `{"t":"seqof","e":TYPE,"lo":1,"hi":32,"ext":true}` SEQUENCE OF
 * - `{"t":"stop"}` a part the schema does not describe: decoding ends there and what was decoded
 *   before it is returned (inside an extension addition only that addition is left out)
 *
 * Results: SEQUENCE gives a StringKeyMap (label = type name, enabled = false) of the present
 * fields, an extension group's fields among them; CHOICE a StringKeyMap with enabled = true and one
 * entry (alternative name to value); ENUMERATED a CellName (index, name); INTEGER an Int (Long past
 * the Int range); BOOLEAN a Boolean; NULL null; BIT STRING a string of '0'/'1'; OCTET STRING a
 * lower-case hex string; SEQUENCE OF a NamedList labelled with the element's type name.
 */
class ResultPresenter(private val types: JSONObject) {

    /** Thrown at a "stop" type; carries what was decoded so far, up to the level it has reached. */
    private class StopDecoding(val partial: Any?) : RuntimeException(null, null, false, false)

    /** Decodes one value of type [ref]; [parent] is null for a whole message and the enclosing
     *  node inside one. */
    fun decode(ref: JSONObject, reader: BitStringValue, parent: Any?): Any? {
        if (parent != null) return decodeType(ref, reader, null)
        // A whole message: a "stop" ends decoding and returns the part decoded before it.
        return try {
            decodeType(ref, reader, null)
        } catch (e: StopDecoding) {
            e.partial
        }
    }

    private fun decodeType(type: Any, r: BitStringValue, label: String?): Any? {
        if (type is String) return decodeType(types.get(type), r, type)
        val t = type as JSONObject
        return when (val kind = t.getString("t")) {
            "ref" -> {
                val name = t.getString("r")
                decodeType(types.get(name), r, name)
            }
            "seq" -> decodeSequence(t, r, label)
            "choice" -> decodeChoice(t, r, label)
            "enum" -> decodeEnum(t, r)
            "int" -> decodeInteger(t, r)
            "bool" -> r.readBit()
            "null" -> null
            "bits" -> r.readBitString(readSize(t, r))
            "octets" -> toHex(r.readBytes(readSize(t, r)))
            "seqof" -> decodeSequenceOf(t, r)
            "stop" -> throw StopDecoding(null)
            else -> throw IllegalArgumentException("unknown type kind $kind")
        }
    }

    private fun decodeSequence(t: JSONObject, r: BitStringValue, label: String?): StringKeyMap {
        val out = StringKeyMap(label, false)
        val extended = t.optBoolean("ext") && r.readBit()
        val fields = t.optJSONArray("f") ?: JSONArray()
        // One presence bit for each OPTIONAL or DEFAULT field, in field order.
        val present = BooleanArray(fields.length())
        for (i in 0 until fields.length()) {
            val f = fields.getJSONObject(i)
            present[i] = if (f.optBoolean("opt") || f.has("def")) r.readBit() else true
        }
        for (i in 0 until fields.length()) {
            val f = fields.getJSONObject(i)
            val name = f.getString("n")
            if (present[i]) {
                try {
                    out[name] = decodeType(f.get("ty"), r, null)
                } catch (e: StopDecoding) {
                    if (e.partial != null) out[name] = e.partial
                    throw StopDecoding(out)
                }
            } else if (f.has("def")) {
                out[name] = defaultValue(f.get("def"), f.get("ty"))
            }
        }
        if (extended) {
            val additions = t.optJSONArray("add") ?: JSONArray()
            val count = readNormallySmall(r) + 1
            val bitmap = BooleanArray(count) { r.readBit() }
            for (i in 0 until count) {
                if (!bitmap[i]) continue
                val sub = openType(r)
                val add = if (i < additions.length()) additions.opt(i) else null
                if (add !is JSONObject) continue
                try {
                    if (add.has("g")) {
                        // An extension group is a SEQUENCE of its own fields, laid into this one.
                        val group = decodeSequence(JSONObject().put("t", "seq").put("f", add.getJSONArray("g")), sub, null)
                        out.putAll(group)
                    } else {
                        out[add.getString("n")] = decodeType(add.get("ty"), sub, null)
                    }
                } catch (e: StopDecoding) {
                    // The open type's length bounds it, so decoding goes on after it.
                    if (e.partial is StringKeyMap && add.has("g")) out.putAll(e.partial)
                    else if (e.partial != null && add.has("n")) out[add.getString("n")] = e.partial
                }
            }
        }
        return out
    }

    private fun decodeChoice(t: JSONObject, r: BitStringValue, label: String?): StringKeyMap {
        val out = StringKeyMap(label, true)
        val alts = t.getJSONArray("a")
        if (t.optBoolean("ext") && r.readBit()) {
            val index = readNormallySmall(r)
            val sub = openType(r)
            val additions = t.optJSONArray("add")
            val alt = additions?.opt(index)
            if (alt !is JSONObject) {
                out["extension-" + (index + 1)] = toHex(sub.readBytes(sub.remaining / 8))
                return out
            }
            try {
                out[alt.getString("n")] = decodeType(alt.get("ty"), sub, null)
            } catch (e: StopDecoding) {
                out[alt.getString("n")] = e.partial
            }
            return out
        }
        val index = r.readBits(RrcSchemaDecoder.bitsNeeded(alts.length().toLong())).toInt()
        require(index < alts.length()) { "choice index $index out of range" }
        val alt = alts.getJSONObject(index)
        val name = alt.getString("n")
        try {
            out[name] = decodeType(alt.get("ty"), r, null)
        } catch (e: StopDecoding) {
            out[name] = e.partial
            throw StopDecoding(out)
        }
        return out
    }

    private fun decodeEnum(t: JSONObject, r: BitStringValue): CellName {
        val values = t.getJSONArray("v")
        if (t.optBoolean("ext") && r.readBit()) {
            val index = readNormallySmall(r)
            val name = t.optJSONArray("add")?.optString(index, null) ?: "extension-" + (index + 1)
            return CellName(values.length() + index, name)
        }
        val index = r.readBits(RrcSchemaDecoder.bitsNeeded(values.length().toLong())).toInt()
        require(index < values.length()) { "enumerated index $index out of range" }
        return CellName(index, values.getString(index))
    }

    private fun decodeInteger(t: JSONObject, r: BitStringValue): Any {
        val extended = t.optBoolean("ext") && r.readBit()
        val value: Long = if (!extended && t.has("lo") && t.has("hi")) {
            val lo = t.getLong("lo")
            lo + r.readBits(RrcSchemaDecoder.bitsNeeded(t.getLong("hi") - lo + 1))
        } else {
            // Semi-constrained or unconstrained (and any value outside an extensible range): a
            // length in octets, then the octets.
            val len = readLength(r)
            require(len in 1..8) { "integer of $len octets" }
            if (!extended && t.has("lo")) {
                t.getLong("lo") + r.readBits(len * 8)
            } else {
                // Two's complement.
                val raw = r.readBits(len * 8)
                val shift = 64 - len * 8
                (raw shl shift) shr shift
            }
        }
        return if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
    }

    private fun decodeSequenceOf(t: JSONObject, r: BitStringValue): NamedList {
        val element = t.get("e")
        val label = when (element) {
            is String -> element
            is JSONObject -> if (element.optString("t") == "ref") element.getString("r") else null
            else -> null
        }
        val out = NamedList(label)
        val n = readSize(t, r)
        for (i in 0 until n) {
            try {
                out.add(decodeType(element, r, null))
            } catch (e: StopDecoding) {
                if (e.partial != null) out.add(e.partial)
                throw StopDecoding(out)
            }
        }
        return out
    }

    /** A DEFAULT value as the decoded value would be: an enumerated name becomes its CellName. */
    private fun defaultValue(def: Any, type: Any): Any? {
        if (def == JSONObject.NULL) return null
        var ty: Any = type
        while (true) {
            ty = when {
                ty is String -> types.get(ty)
                ty is JSONObject && ty.optString("t") == "ref" -> types.get(ty.getString("r"))
                else -> break
            }
        }
        val t = ty as? JSONObject
        if (def is String && t != null && t.optString("t") == "enum") {
            val values = t.getJSONArray("v")
            for (i in 0 until values.length()) if (values.getString(i) == def) return CellName(i, def)
        }
        return def
    }

    /** The number of bits, octets or elements under a SIZE constraint ("lo"/"hi"/"ext"). */
    private fun readSize(t: JSONObject, r: BitStringValue): Int {
        val extended = t.optBoolean("ext") && r.readBit()
        if (!extended && t.has("hi")) {
            val lo = t.optLong("lo", 0)
            val hi = t.getLong("hi")
            // Up to 64K the length is a constrained whole number, and none at all for a fixed size.
            if (hi < 65536) return (lo + r.readBits(RrcSchemaDecoder.bitsNeeded(hi - lo + 1))).toInt()
        }
        return readLength(r)
    }

    /** An unconstrained length determinant (no fragmentation). */
    private fun readLength(r: BitStringValue): Int {
        if (!r.readBit()) return r.readBits(7).toInt()
        if (!r.readBit()) return r.readBits(14).toInt()
        throw IllegalStateException("fragmented length is not supported")
    }

    /** A normally small non-negative whole number (extension indices and bitmap lengths). */
    private fun readNormallySmall(r: BitStringValue): Int {
        if (!r.readBit()) return r.readBits(6).toInt()
        return readLength(r).let { len -> r.readBits(len * 8).toInt() }
    }

    /** Reads an open type's octets and returns a reader over them. */
    private fun openType(r: BitStringValue): BitStringValue = BitStringValue(r.readBytes(readLength(r)))

    private fun toHex(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        for (x in b) {
            val v = x.toInt() and 0xff
            sb.append("0123456789abcdef"[v shr 4]).append("0123456789abcdef"[v and 15])
        }
        return sb.toString()
    }
}
