package app.brabevik

/** Distance to the cell from the LTE timing advance. */
object TimingAdvance {
    /** One TA step (16 Ts) of round-trip time is 78.12 m of distance. */
    private const val METERS_PER_STEP = 78.12

    /** TDD uplink timing carries a fixed offset of 624 Ts, which is 39 TA steps. */
    private const val TDD_OFFSET_STEPS = 39

    /** Metres for a TA; for TDD the fixed offset is taken off first. */
    private fun meters(ta: Int, tdd: Boolean): Int {
        val steps = if (tdd) Math.max(0, ta - TDD_OFFSET_STEPS) else Math.max(0, ta)
        return Math.round(steps * METERS_PER_STEP).toInt()
    }

    /** Distance in metres as text, duplex being "TDD" or "FDD". */
    @JvmStatic
    fun distanceText(ta: Int, duplex: String): String = meters(ta, duplex == "TDD").toString()

    /** Distance in metres; the band label ("B41", "41", "n78" …) tells whether the band is TDD (LTE 33..53). */
    @JvmStatic
    fun distanceMeters(ta: Int, band: String): Int {
        val number = Regex("\\d+").find(band)?.value?.toIntOrNull()
        val tdd = band.contains("TDD") || (number != null && number in 33..53 && !band.trim().startsWith("n"))
        return meters(ta, tdd)
    }
}
