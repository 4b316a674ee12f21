package app.brabevik

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * The modem RRC/NAS capture. It runs the bundled diag tool (libnmdiag.so) as root, the way the
 * raw capture and the band lock do (`su -c …`), reads the records the tool writes on its standard
 * output, decodes the RRC and NAS messages with the app's decoders and keeps the modem's own
 * measurements for the live views.
 *
 * The tool writes one record per line, fields separated by tabs, the second field being the
 * phone's wall-clock time in ms:
 *
 *     OK      <ms> <text>                                      tool ready / note
 *     ERR     <ms> <text>                                      tool error (it ends after it)
 *     LTE_RRC <ms> <channel> <pci> <earfcn> <hex> [<name>]     LTE RRC OTA (channel as in RrcSchemaDecoder)
 *     NR_RRC  <ms> <frame hex>                                  NR RRC OTA frame (NrCellReport.parseFrame)
 *     UMTS_RRC <ms> <channel> <psc> <uarfcn> <hex> [<name>]    WCDMA RRC OTA
 *     NAS     <ms> <UL|DL> <hex>                                plain NAS (EPS or 2G/3G)
 *     LTE_MEAS <ms> <pci> <earfcn> <rsrp> <rsrq> <rssi>        serving cell measurement
 *     LTE_CA  <ms> <index> <earfcn> <pci> <rsrp> <rsrq> <rssi> one carrier (index 0 = PCC)
 *     LTE_RX  <ms> <index> <rsrp> <rsrq> <rssi>                one receive chain
 *     LTE_RANK <ms> <rank>                                      reported rank
 *     LTE_PUSCH <ms> <pathloss> <tx dBm> <tpc f(i)> <RBs>       uplink power
 *     LTE_RACH <ms> <prach tx dBm> <ta>                         last random access
 *     LTE_TA  <ms> <ta>                                         timing advance update
 *     UMTS_CELL <ms> <psc> <rscp> <ecno> <S|N>                  WCDMA serving / neighbour cell
 *
 * Lines it does not know are skipped. The tool's error stream goes to ProcessWatcher.
 */
object SignallingCapture {

    /** True while the live capture runs (also while it is paused for another modem tool). */
    @Volatile @JvmField var capturing = false

    /** Text for the signalling tab's status line. */
    @Volatile @JvmField var statusText: String? = "Off"

    /** Last capture error, or the name of a log being reviewed; null when there is none. */
    @Volatile @JvmField var lastError: String? = null

    /** Row picked while reviewing a log (-1: none) and its time (-1: none). */
    @Volatile @JvmField var reviewIndex = -1
    @Volatile @JvmField var reviewTime = -1L

    /** Log codes of the 5G raw capture (RawCaptureTask mode 7). */
    @JvmField val diagCodes = AtomicReference(
        "0xB821,0xB825,0xB80A,0xB80B,0xB814,0xB97F,0xB887,0xB883,0xB884,0xB8A7,0xB0C0,0xB0E2,0xB0E3,0xB0EC,0xB0ED")

    /** Log codes of the live capture when startCapture is given none. */
    private const val LIVE_CODES =
        "0xB0C0,0xB0E2,0xB0E3,0xB0EC,0xB0ED,0xB193,0xB139,0xB16D,0xB16E,0xB14D,0xB14E,0xB167,0xB168," +
            "0x412F,0x4179,0x4127,0x713A,0xB821,0xB97F"

    // Serving cell as the modem measured it; modemTime is on the elapsedRealtime clock.
    @Volatile @JvmField var modemValue = Double.NaN
    @Volatile @JvmField var modemTime = 0L
    @Volatile @JvmField var modemPci = -1
    @Volatile @JvmField var modemEarfcn = -1

    // Uplink power from the modem (see LteCellInfo.buildReport).
    @Volatile @JvmField var pathloss = 0
    @Volatile @JvmField var puschTxPower = 0
    @Volatile @JvmField var tpcFi = 0
    @Volatile @JvmField var rbCount = 0
    @Volatile private var puschTime = 0L

    // Last random access and timing advance; the times are on the elapsedRealtime clock.
    @Volatile @JvmField var prachTxPower: Int? = null
    @Volatile @JvmField var lastRachMillis = 0L
    @Volatile @JvmField var timingAdvance: Int? = null
    @Volatile @JvmField var lastTaMillis = 0L

    /** Rank the modem reported (0: none yet). */
    @Volatile @JvmField var rank = 0
    @Volatile private var rankTime = 0L

    /** One LTE carrier as the modem measured it. */
    class Carrier(@JvmField val earfcn: Int, @JvmField val pci: Int,
                  @JvmField val rsrp: Double, @JvmField val rsrq: Double, @JvmField val rssi: Double)

    /** One receive chain of the serving cell. */
    class Antenna(@JvmField val index: Int, private val rsrpDb: Double,
                  private val rsrqDb: Double, private val rssiDb: Double) {
        fun rsrp(): Double = rsrpDb
        fun rsrq(): Double = rsrqDb
        fun rssi(): Double = rssiDb
    }

    /** One WCDMA cell from the modem's searcher. */
    private class UmtsCell(val psc: Int, val rscp: Int, val ecNo: Double, val serving: Boolean, val time: Long)

    private val carrierMap = ConcurrentHashMap<Int, Carrier>()
    @Volatile private var carrierTime = 0L
    private val antennaMap = ConcurrentHashMap<Int, Antenna>()
    @Volatile private var antennaTime = 0L
    private val umtsCells = ConcurrentHashMap<Int, UmtsCell>()

    /** Messages of the capture or of the log under review, oldest first. */
    private val events = ArrayList<SignalSample2>()
    private const val MAX_EVENTS = 3000

    @Volatile private var process: Process? = null
    @Volatile private var pausedUntil = 0L
    @Volatile private var captureThread: Thread? = null
    private var appContext: Context? = null

    private const val FRESH_MS = 6000L
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    // ---------------------------------------------------------------- tool and start/stop

    /** Path of the bundled diag tool. */
    private fun diagPath(ctx: Context): String = ctx.applicationInfo.nativeLibraryDir + "/libnmdiag.so"

    @JvmStatic
    fun isDiagInstalled(ctx: Context): Boolean = File(diagPath(ctx)).exists()

    /** Shell command that runs the diag tool, with the shim preloaded when it is bundled. */
    @JvmStatic
    fun buildShellCommand(ctx: Context): String {
        val shim = ctx.applicationInfo.nativeLibraryDir + "/libnmshim.so"
        if (File(shim).exists()) return "export LD_PRELOAD='" + shim + "'; '" + diagPath(ctx) + "'"
        return "'" + diagPath(ctx) + "'"
    }

    /**
     * Starts the live capture with the given log codes (null: the live set). Returns an error
     * text, or null when the capture was started.
     */
    @JvmStatic
    fun startCapture(ctx: Context, codes: String?): String? {
        synchronized(this) {
            if (capturing) return null
            if (!isDiagInstalled(ctx)) return "Signalling tool not available on this phone."
            appContext = ctx.applicationContext
            clear()
            reviewIndex = -1
            reviewTime = -1L
            lastError = null
            pausedUntil = 0L
            capturing = true
            statusText = "Starting…"
        }
        val app = appContext ?: ctx
        val command = "pkill -x libnmdiag.so; " + buildShellCommand(app) + " --codes " + (codes ?: LIVE_CODES) + " -o -"
        val thread = Thread({ runCapture(app, command) }, "signalling-capture")
        captureThread = thread
        thread.start()
        return null
    }

    /** Stops the live capture. */
    @JvmStatic
    fun stopCapture() {
        synchronized(this) {
            if (!capturing) return
            capturing = false
            captureThread = null
            pausedUntil = 0L
            statusText = "Off"
        }
        endProcess()
    }

    /**
     * Ends the tool so another program can use the modem log; the capture starts it again by
     * itself after a while.
     */
    @JvmStatic
    fun pauseCapture() {
        synchronized(this) {
            if (!capturing) return
            pausedUntil = SystemClock.elapsedRealtime() + 30000L
            statusText = "Paused (modem busy)"
        }
        endProcess()
    }

    /** Asks the tool to end (a line "stop" on its input); ProcessWatcher ends it after 3 s. */
    private fun endProcess() {
        val p = process ?: return
        try {
            p.outputStream.write("stop\n".toByteArray())
            p.outputStream.close()
        } catch (_: Exception) {
        }
        Thread(ProcessWatcher(p, 0)).start()
    }

    private fun runCapture(ctx: Context, command: String) {
        // The schemas come from the assets; a missing one only leaves messages undecoded.
        try {
            RrcSchemaDecoder.loadRrcSchema(ctx)
            RrcSchemaDecoder.loadNrrcSchema(ctx)
            RrcSchemaDecoder.loadUrrcSchema(ctx)
        } catch (_: Exception) {
        }
        val self = Thread.currentThread()
        while (capturing && captureThread === self) {
            val p = try {
                ProcessBuilder("su", "-c", command).start()
            } catch (e: Exception) {
                fail("su: " + e.message + " (root needed)")
                return
            }
            process = p
            Thread(ProcessWatcher(p, 1)).start()
            if (capturing && pausedUntil == 0L) statusText = "Capturing"
            try {
                p.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { handleLine(it) }
            } catch (_: Exception) {
            }
            val rc = try { p.waitFor() } catch (_: InterruptedException) { -1 }
            if (process === p) process = null
            if (!capturing || captureThread !== self) return
            val until = pausedUntil
            if (until != 0L) {
                // Paused for another modem tool: wait, then start again.
                while (capturing && captureThread === self && SystemClock.elapsedRealtime() < pausedUntil) {
                    try { Thread.sleep(500L) } catch (_: InterruptedException) { }
                }
                if (!capturing || captureThread !== self) return
                pausedUntil = 0L
                continue
            }
            fail(lastError ?: "Signalling tool ended (exit code $rc)")
            return
        }
    }

    private fun fail(message: String) {
        synchronized(this) {
            capturing = false
            lastError = message
            statusText = "Error: $message"
        }
    }

    // ---------------------------------------------------------------- reading the tool

    private fun handleLine(line: String) {
        val f = line.split('\t')
        if (f.size < 2) return
        val ms = f[1].toLongOrNull()?.takeIf { it > 0 } ?: System.currentTimeMillis()
        val now = SystemClock.elapsedRealtime()
        try {
            when (f[0]) {
                "OK" -> if (pausedUntil == 0L) statusText = "Capturing"
                "ERR" -> lastError = f.drop(2).joinToString(" ")
                "LTE_RRC" -> if (f.size >= 6) {
                    val chan = f[2]
                    val pci = f[3].toInt()
                    val earfcn = f[4].toLong()
                    val hex = f[5]
                    val decoded = RrcSchemaDecoder.decodeChannelMessage(chan, hex)
                    if (decoded != null) RrcSchemaDecoder.decodeNestedHexFields(0, decoded)
                    val name = messageName(decoded) ?: f.getOrNull(6)?.takeIf { it.isNotEmpty() } ?: chan
                    val sample = SignalSample2(ms, chan.startsWith("UL"), chan, name, pci, earfcn, hex, "LTE")
                    sample.cache = decoded
                    if (decoded != null) describeLte(sample, decoded)
                    deliver(sample)
                }
                "NR_RRC" -> if (f.size >= 3) {
                    val frame = NrCellReport.parseFrame(f[2]) ?: return
                    val type = frame.mcc
                    val payload = frame.mnc as String
                    val decoded = RrcSchemaDecoder.decodeNrMessage(type, payload)
                    val sample = SignalSample2(ms, type.startsWith("UL") || type.endsWith("Complete"), "NR", type,
                        frame.cellType, frame.rat.toLong(), payload, "NR")
                    sample.cache = decoded
                    if (decoded != null) {
                        RrcSchemaDecoder.decodeNestedHexFields(0, decoded)
                        sample.setText(NrCellReport.describe(decoded, ArrayList<Any?>()))
                    }
                    deliver(sample)
                }
                "UMTS_RRC" -> if (f.size >= 6) {
                    val chan = f[2]
                    val hex = f[5]
                    val decoded = RrcSchemaDecoder.decodeUrrcChannel(chan, hex)
                    val name = messageName(decoded) ?: f.getOrNull(6)?.takeIf { it.isNotEmpty() } ?: chan
                    val sample = SignalSample2(ms, chan.startsWith("UL"), chan, name, f[3].toInt(), f[4].toLong(), hex, "WCDMA")
                    sample.cache = decoded
                    deliver(sample)
                }
                "NAS" -> if (f.size >= 4) {
                    val hex = f[3]
                    val sample = SignalSample2(ms, f[2] == "UL", "NAS", NasDecoder.summarize(hex), modemPci,
                        modemEarfcn.toLong(), hex, "NAS")
                    sample.setText(NasDecoder.decodeNas(hex))
                    deliver(sample)
                }
                "LTE_MEAS" -> if (f.size >= 7) {
                    modemPci = f[2].toInt()
                    modemEarfcn = f[3].toInt()
                    modemValue = f[4].toDouble()
                    modemTime = now
                }
                "LTE_CA" -> if (f.size >= 8) {
                    val index = f[2].toInt()
                    if (now - carrierTime > FRESH_MS) carrierMap.clear()
                    carrierMap[index] = Carrier(f[3].toInt(), f[4].toInt(), f[5].toDouble(), f[6].toDouble(), f[7].toDouble())
                    carrierTime = now
                }
                "LTE_RX" -> if (f.size >= 6) {
                    val index = f[2].toInt()
                    if (now - antennaTime > FRESH_MS) antennaMap.clear()
                    antennaMap[index] = Antenna(index, f[3].toDouble(), f[4].toDouble(), f[5].toDouble())
                    antennaTime = now
                }
                "LTE_RANK" -> if (f.size >= 3) {
                    rank = f[2].toInt()
                    rankTime = now
                }
                "LTE_PUSCH" -> if (f.size >= 6) {
                    pathloss = f[2].toInt()
                    puschTxPower = f[3].toInt()
                    tpcFi = f[4].toInt()
                    rbCount = f[5].toInt()
                    puschTime = now
                }
                "LTE_RACH" -> if (f.size >= 4) {
                    prachTxPower = f[2].toInt()
                    lastRachMillis = now
                    timingAdvance = f[3].toInt()
                    lastTaMillis = now
                }
                "LTE_TA" -> if (f.size >= 3) {
                    timingAdvance = f[2].toInt()
                    lastTaMillis = now
                }
                "UMTS_CELL" -> if (f.size >= 6) {
                    val psc = f[2].toInt()
                    umtsCells[psc] = UmtsCell(psc, f[3].toInt(), f[4].toDouble(), f[5] == "S", now)
                }
            }
        } catch (_: NumberFormatException) {
            // A damaged record is skipped.
        }
    }

    /** Sets the text of a decoded LTE RRC message: its description, then the NR carrier it names, if any. */
    internal fun describeLte(sample: SignalSample2, decoded: Any) {
        val text = StringBuilder(RrcMessageText.describe(sample, decoded))
        NrCellReport.describeCarrier(decoded)?.let {
            if (text.isNotEmpty()) text.append('\n')
            text.append(it)
        }
        sample.setText(text.toString())
    }

    /** Name of a decoded RRC message: the single key of message.c1, e.g. "RRCConnectionRelease". */
    internal fun messageName(decoded: Any?): String? {
        val c1 = RrcSchemaDecoder.walkPath(decoded, "message", "c1") as? Map<*, *> ?: return null
        val key = c1.keys.firstOrNull()?.toString() ?: return null
        return when {
            key.startsWith("rrc") -> "RRC" + key.substring(3)
            key.startsWith("ue") -> "UE" + key.substring(2)
            else -> key.replaceFirstChar { it.uppercase() }
        }
    }

    /** Keeps a live message, applies it to the LTE context and hands it to the listeners. */
    private fun deliver(sample: SignalSample2) {
        if (!capturing) return
        synchronized(this) {
            addEvent(sample)
            if (pausedUntil == 0L) statusText = "Capturing · " + events.size + " messages"
        }
        LteCellInfo.handleSignalling(sample)
        mainHandler.post {
            for (listener in CellCatalog.listeners.toList()) listener.invoke(sample)
        }
    }

    // ---------------------------------------------------------------- message list

    @JvmStatic
    fun addEvent(sample: SignalSample2) {
        synchronized(this) {
            events.add(sample)
            while (events.size > MAX_EVENTS) events.removeAt(0)
        }
    }

    /** The kept messages, oldest first (a copy). */
    @JvmStatic
    fun events(): List<SignalSample2> = synchronized(this) { ArrayList(events) }

    @JvmStatic
    fun clear() {
        synchronized(this) { events.clear() }
    }

    /** Clears the messages and every value taken from the modem. */
    @JvmStatic
    fun reset() {
        synchronized(this) {
            events.clear()
            reviewIndex = -1
            reviewTime = -1L
        }
        modemValue = Double.NaN
        modemTime = 0L
        modemPci = -1
        modemEarfcn = -1
        pathloss = 0
        puschTxPower = 0
        tpcFi = 0
        rbCount = 0
        puschTime = 0L
        prachTxPower = null
        lastRachMillis = 0L
        timingAdvance = null
        lastTaMillis = 0L
        rank = 0
        rankTime = 0L
        carrierMap.clear()
        antennaMap.clear()
        umtsCells.clear()
        LteCellInfo.reset()
    }

    // ---------------------------------------------------------------- modem values

    /** True when a PUSCH power sample arrived in the last seconds. */
    @JvmStatic
    fun hasRecentSample(): Boolean = puschTime != 0L && SystemClock.elapsedRealtime() - puschTime < FRESH_MS

    /** True when the modem reported a rank in the last seconds. */
    @JvmStatic
    fun hasRank(): Boolean = rank > 0 && SystemClock.elapsedRealtime() - rankTime < FRESH_MS

    /** Receive chains of the serving cell, by index (empty when not recent). */
    @JvmStatic
    fun antennas(): List<Antenna> =
        if (SystemClock.elapsedRealtime() - antennaTime < FRESH_MS) antennaMap.values.sortedBy { it.index } else emptyList()

    /** LTE carriers, PCC first (empty when not recent). */
    @JvmStatic
    fun carriers(): List<Carrier> =
        if (SystemClock.elapsedRealtime() - carrierTime < FRESH_MS)
            carrierMap.entries.sortedBy { it.key }.map { it.value } else emptyList()

    private fun recentUmts(): List<UmtsCell> {
        val now = SystemClock.elapsedRealtime()
        return umtsCells.values.filter { now - it.time < 10000L }
            .sortedWith(compareByDescending<UmtsCell> { it.serving }.thenByDescending { it.ecNo })
    }

    /** Recent WCDMA cells as (PSC, Ec/No), serving first then best first. */
    @JvmStatic
    fun recentCells(): List<Pair<Int, Double>> = recentUmts().map { Pair(it.psc, it.ecNo) }

    /** Recent WCDMA cells as (PSC, Ec/No, serving). */
    @JvmStatic
    fun umtsNeighbours(): List<Triple<Int, Double, Boolean>> = recentUmts().map { Triple(it.psc, it.ecNo, it.serving) }

    /** RSCP of a recent WCDMA cell, or null. */
    @JvmStatic
    fun getCachedValue(psc: Int): Int? {
        val cell = umtsCells[psc] ?: return null
        return if (SystemClock.elapsedRealtime() - cell.time < 10000L) cell.rscp else null
    }

    /** RSCP of a recent WCDMA cell as text, or null. */
    @JvmStatic
    fun rscpFor(psc: Int): String? = getCachedValue(psc)?.toString()
}
