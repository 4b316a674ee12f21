package app.brabevik

/**
 * Reads an unaligned PER encoding bit by bit, most significant bit of each byte first. Reading
 * past the end throws IllegalStateException, which the decode callers turn into null.
 */
class BitStringValue(private val bytes: ByteArray) {

    /** Position of the next bit, counted from the first bit of the first byte. */
    var position: Int = 0
        private set

    val remaining: Int get() = bytes.size * 8 - position

    fun readBit(): Boolean {
        check(position < bytes.size * 8) { "read past the end at bit $position" }
        val b = bytes[position ushr 3].toInt() shr (7 - (position and 7))
        position++
        return (b and 1) == 1
    }

    /** Reads count bits (0..63) as an unsigned number; 0 bits give 0. */
    fun readBits(count: Int): Long {
        require(count in 0..63) { "bad bit count $count" }
        var v = 0L
        for (i in 0 until count) v = (v shl 1) or (if (readBit()) 1L else 0L)
        return v
    }

    /** Reads count whole bytes, which need not start on a byte boundary. */
    fun readBytes(count: Int): ByteArray {
        val out = ByteArray(count)
        for (i in 0 until count) out[i] = readBits(8).toByte()
        return out
    }

    /** Reads count bits as a string of '0' and '1' characters. */
    fun readBitString(count: Int): String {
        val sb = StringBuilder(count)
        for (i in 0 until count) sb.append(if (readBit()) '1' else '0')
        return sb.toString()
    }
}
