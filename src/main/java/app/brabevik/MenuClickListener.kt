/*
 * Routes a tap on a menu or dialog entry to one of about twenty actions, chosen by an action id
 * fixed when the listener is built, acting on MainActivity and its monitor `mon`. Most branches
 * start a background worker, open a system screen, clear stored files and in-memory state, or show
 * a toast or dialog. The longest branch fills PCI and cell ids into the saved sites. It matches
 * sites to cell data through text keys made of name, five-decimal lat/lon and sometimes integer
 * azimuth, then saves and exports the result and writes a per-sector report. Any unlisted id
 * cycles the map's value kind.
 */
package app.brabevik

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import com.example.brabevik.MainActivity
import java.io.File
import java.util.Locale
import java.util.TreeMap

/**
 * One instance is bound to one action id and reused for every click, so the id, not the clicked
 * button, picks the branch.
 */
class MenuClickListener(private val actionId: Int, private val activity: MainActivity) :
    DialogInterface.OnClickListener {

    /**
     * The `dialog` argument is never read, and `which` is read only by actions 15 and 17, where it
     * indexes a fixed array; an index outside that array throws there.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (actionId) {
            0 -> activity.showMainMenu()
            1 -> {
                Toast.makeText(activity, "Repairing…", Toast.LENGTH_SHORT).show()
                // The toast is shown before the worker starts, so it appears even if the task
                // later fails.
                activity.startWorker(CommandTask.SET_INTERNET_APN, MessageHandler(3, activity))
            }
            2 -> {
                try {
                    // Asks the system to exempt this package from battery optimization; if
                    // launching that request throws, the general battery-optimization settings
                    // list opens instead.
                    activity.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${activity.packageName}")))
                } catch (_: Exception) {
                    activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }
            }
            3 -> {
                // With no saved names only a toast is shown; otherwise the tapped row index goes
                // to ChoiceDialogListener together with this same list and the code 4.
                val names = activity.getWorkspaceNames()
                if (names.isEmpty()) {
                    Toast.makeText(
                        activity,
                        if (CellAnalysis2.arabicUi) "لا توجد تخطيطات محفوظة." else "No saved layouts.",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    AlertDialog.Builder(activity)
                        .setTitle(if (CellAnalysis2.arabicUi) "حذف مساحة عمل" else "Delete a workspace")
                        .setItems(names.toTypedArray(), ChoiceDialogListener(activity, names, 4))
                        .setNegativeButton(if (CellAnalysis2.arabicUi) "إلغاء" else "Cancel", null)
                        .show()
                }
            }
            4 -> {
                // When both `servingMatches()` and `namelessFills` are empty the whole fill step
                // is skipped, `filled` stays 0, and the dialog below reuses whatever report an
                // earlier run left in `lastCellKey`.
                val monitor = activity.mon
                val matches = monitor.servingMatches()
                val nameless = monitor.namelessFills

                var filled = 0
                if (nameless.isNotEmpty() || matches.isNotEmpty()) {
                    // Nameless-tower matches keyed by name|lat|lon.
                    val fresh = nameless.values
                        .associateBy { "${it.site.name}|${"%.5f".format(
                        Locale.US,
                        it.site.lat
                    )}|${"%.5f".format(
                        Locale.US,
                        it.site.lon
                    )}" }
                    // Groups serving matches by name|lat|lon|integer azimuth, each group a queue;
                    // for example name X at 59.123456, 10.5 with azimuth 120.7 gives the key
                    // "X|59.12346|10.50000|120".
                    val serving = matches.groupBy { "${it.site.name}|${"%.5f".format(
                        Locale.US,
                        it.site.lat
                    )}|${"%.5f".format(
                        Locale.US,
                        it.site.lon
                    )}|${it.site.azimuth.toInt()}" }.mapValues { (_, cs) -> ArrayDeque(cs) }
                    // A NaN azimuth writes an empty last field. A match's NaN azimuth converts to
                    // 0, so such a site can never find a serving queue and only the nameless
                    // lookup below can fill it.
                    val filledSites = monitor.sites.map { o ->
                        val k = "${o.name}|${"%.5f".format(Locale.US, o.lat)}|${"%.5f".format(
                            Locale.US,
                            o.lon
                        )}|${if (o.azimuth.isNaN()) "" else o.azimuth.toInt().toString()}"
                        val queue = serving[k]
                        // Three cases: a queue exists and the site has no PCI, so it takes the
                        // next match; a queue exists but the PCI is already set, so the site stays
                        // unchanged; or there is no queue, so the nameless fill keyed by
                        // name|lat|lon is tried.
                        if (queue != null && o.pci == null) {
                            // Hand out successive distinct cells of the same sector-group.
                            val c = if (queue.isNotEmpty()) queue.removeFirst() else null
                            if (c != null) Site.copy(o, o.azimuth, o.beamwidth,
                                c.pci,
                                c.earfcn,
                                c.cellId,
                                c.enb,
                                c.sector, o.radiusM, o.heightM, 0
                            ) else o
                        } else if (queue == null) {
                            fresh["${o.name}|${"%.5f".format(Locale.US, o.lat)}|${"%.5f".format(
                                Locale.US,
                                o.lon
                            )}"]?.let {
                                Site.copy(o, o.azimuth, o.beamwidth,
                                    it.pci,
                                    it.earfcn,
                                    it.cellId,
                                    it.enb,
                                    it.sector, o.radiusM, o.heightM, 0
                                )
                            } ?: o
                        } else o
                    }
                    // Counts by reference identity, so only sites replaced by a Site.copy result
                    // count as filled.
                    filled = filledSites.zip(monitor.sites).count { (n, o) -> n !== o }
                    // Adds the EARFCN to the sector key, so a sector from `cellsByKey` is marked ✓
                    // only when its key has exactly this five-part form.
                    val cellKeys = matches.map { "${it.site.name}|${"%.5f".format(
                        Locale.US,
                        it.site.lat
                    )}|${"%.5f".format(
                        Locale.US,
                        it.site.lon
                    )}|${it.site.azimuth.toInt()}|${it.earfcn}" }.toHashSet()
                    val sb = StringBuilder()
                    // Per-sector report grouped by site name: ✓ = sector matched a serving cell,
                    // ✗ = not matched, with the reason.
                    val bySite = monitor.cellsByKey.entries
                        .groupBy { it.value.site.name }
                    // TreeMap puts site names in sorted order, and each site's sectors are sorted
                    // by key, so the report order is stable.
                    for ((name, secs) in TreeMap(bySite)) {
                        sb.append(name).append(":\n")
                        for ((sk, s) in secs.sortedBy { it.key }) {
                            val total = s.samples.values.sum()
                            // A sector with no samples is skipped by `continue`; otherwise the PCI
                            // with the most samples is reported with its share, e.g. 7 of 10
                            // samples gives "70% of 10" through integer division.
                            val (pci, n) = s.samples.maxByOrNull {
                                it.value
                            } ?: continue
                            // A NaN azimuth is printed as "-".
                            val az = if (s.site.azimuth.isNaN()) "-" else s.site.azimuth.toInt()
                                .toString()
                            val inCells = sk in cellKeys
                            sb.append(
                                "  ${if (inCells) "✓" else "✗"} az $az°: PCI $pci (${n * 100 / total}% of $total)"
                            )
                            // The relaxed note is added only to matched sectors whose `count` is
                            // 0, and it prints `total` as degrees and `minValue` as metres; the
                            // "%.0f" here uses the default locale.
                            val relaxedLabel = if (inCells && s.count == 0)
                                "  (relaxed: off-axis ≤${s.total.toInt()}°, ${"%.0f".format(
                                    s.minValue
                                )} m)" else ""
                            // For an unmatched sector the reason is chosen from the sample total:
                            // below 5 readings gives "few readings", otherwise "mixed PCIs
                            // (<60%)".
                            sb.append(
                                if (!inCells) " — ${if (total < 5) "few readings" else "mixed PCIs (<60%)"}"
                                else relaxedLabel
                            ).append('\n')
                        }
                    }
                    if (nameless.isNotEmpty())
                        sb.append("Nameless towers filled by nearest-strongest: ")
                            .append(nameless.size).append('\n')
                    // The builder is empty only when no sector produced a line and there were no
                    // nameless fills, so the help text replaces an empty report.
                    if (sb.isEmpty())
                        sb.append("No tower matched a serving cell on this drive. Record with REC on and drive within ~10 km of your towers, so the phone's serving eNB can be matched to the site code in a tower's name.")
                    // The report is kept on the monitor and read back right after this block, so a
                    // later run that skips the block shows it again.
                    monitor.lastCellKey = sb.toString()
                    // The filled list is saved first and then exported as a CSV whose name carries
                    // the current time formatted with `dateFormat2`.
                    monitor.saveSites(filledSites)
                    monitor.buildExport(
                        "brabevik_sites_${ViewUtilsKt.formatNow(monitor.dateFormat2)}.csv",
                        "text/csv", CellMonitor.toCsv(filledSites)
                    )
                    // Clears the nameless fills and the per-sector samples so a second tap does
                    // not reuse them; the serving matches are not cleared here.
                    nameless.clear(); monitor.cellsByKey.clear()
                }
                val report = activity.mon.lastCellKey
                Toast.makeText(
                    activity,
                    if (CellAnalysis2.arabicUi) "تعمّر $filled موقع" else "$filled sites filled in",
                    Toast.LENGTH_LONG
                ).show()
                // Full sector report appears as a dialog.
                if (!report.isNullOrBlank())
                    activity.showTextDialog(
                        if (CellAnalysis2.arabicUi) "تعمير PCI/CI - وش صرا" else "Fill PCI/CI - what happened",
                        report,
                        false,
                        emptyList()
                    )
            }
            5 -> activity.selectTab(1)
            6 -> {
                val monitor = activity.mon

                val cells = monitor.discoveredCells
                // With no discovered cells nothing is written or exported and the toast reports 0.
                val added = if (cells.isEmpty()) 0 else {
                    // Append every discovered cell to the current sites CSV, then reload and export it.
                    val grown = StringBuilder(CellMonitor.toCsv(monitor.sites))
                    val list = cells.values.toList()
                    // Each discovered cell becomes one CSV row. Level and SINR use six decimals
                    // with US-locale dots, followed by an empty field and a fixed 65. A
                    // `closeSamples` of Int.MAX_VALUE and any null timestamp or RSRP are written
                    // as empty fields.
                    for (cell in list) {
                        grown.append(cell.name).append(',')
                            .append("%.6f".format(Locale.US, cell.level)).append(',')
                            .append("%.6f".format(Locale.US, cell.averageSinr)).append(",,65,")
                            .append(cell.samples).append(',')
                            .append(if (cell.closeSamples == Int.MAX_VALUE) "" else cell.closeSamples.toString()).append(',')
                            .append(cell.lastSeen?.toString() ?: "").append(',')
                            .append(cell.bestRsrp?.toString() ?: "").append(',')
                            .append(cell.worstRsrp?.toString() ?: "").append('\n')
                    }
                    val updated = grown.toString()
                    // The sites are reparsed from the same text that is saved as sites.csv and
                    // exported, so the in-memory sites and the CSV hold the same rows.
                    monitor.importSites(updated)
                    monitor.buildExport(
                        "brabevik_sites_${ViewUtilsKt.formatNow(monitor.dateFormat2)}.csv",
                        "text/csv", updated
                    )
                    // The cells are cleared only after the export, and the count comes from the
                    // earlier snapshot `list`, so the toast still reports how many rows were
                    // added.
                    cells.clear()
                    list.size
                }
                Toast.makeText(activity, "$added cells added to the sites", Toast.LENGTH_LONG)
                    .show()
            }
            7 -> {
                try {
                    // Removes only diag.log; a missing file or a thrown exception is silently
                    // ignored.
                    File(activity.mon.context.filesDir, "diag.log").delete()
                } catch (_: Exception) {
                }
            }
            8 -> {
                val monitor = activity.mon
                // Deletes these four stored files, including the saved sites CSV, and then resets
                // the matching in-memory state.
                val files = listOf("events.log", "diag.log", "session.txt", "sites.csv"
                )
                for (name in files)
                    try {
                        File(monitor.context.filesDir, name).delete()
                    } catch (_: Exception) {
                    }
                monitor.knownCells.clear()
                monitor.knownCellInfos.clear()
                monitor.cellsByEarfcn.clear()
                monitor.events.clear()
                monitor.inRange.clear()
                monitor.totalChanges = 0
                monitor.cellCount = 0
                monitor.progress.clear()
                // Sites, the current site and the site key are cleared before `recomputeBands`, so
                // the bands are rebuilt from empty data.
                monitor.sites = emptyList()
                monitor.currentSite = null
                monitor.siteKey = ""
                monitor.events0.clear()
                monitor.recomputeBands()
                monitor.tickResults = emptyList()
                monitor.notifyChanged()
                monitor.notifyChanged()
                Toast.makeText(
                    activity,
                    if (CellAnalysis2.arabicUi) "حُذفت البيانات المحلية" else "Local data deleted",
                    Toast.LENGTH_SHORT
                ).show()
                // After the monitor's change notifications, the activity refreshes its own views.
                activity.refreshViews()
            }
            9 -> activity.mon.startSpeedTest()
            10 -> activity.showLicenseDialog()
            // A lighter reset than action 8: sites, sites.csv and diag.log are kept, and only the
            // cell history, events log, session file and band tracking are reset.
            11 -> {
                val monitor = activity.mon
                val prefs = monitor.context
                // A `lastValue` of -1 and a `timestamp` of 0 put the cell stats back to the same
                // unset values that `lastBandSeen` gets below.
                monitor.cellStats.lastValue = -1.0f
                monitor.cellStats.timestamp = 0L
                monitor.knownCells.clear(); monitor.knownCellInfos.clear(); try {
                    File(prefs.filesDir, "events.log").delete()
                } catch (_: Exception) {
                }
                monitor.cellsByEarfcn.clear(); monitor.events.clear(); monitor.totalChanges =
                    0; monitor.cellCount = 0; monitor.progress.clear(); monitor.inRange.clear()
                try {
                    File(prefs.filesDir, "session.txt").delete()
                } catch (_: Exception) {
                }
                monitor.lastBandSeen = -1
                monitor.notifyChanged()
            }
            12 -> {
                // Switches to tab 1, the tab that action 13 announces as the map, and forces the
                // map to redraw.
                activity.selectTab(1)
                activity.mapView.invalidate()
            }
            13 -> {
                val monitor = activity.mon
                // Turns scanning on and opens the map tab; the toast says it is turned off again
                // from the menu.
                monitor.setScanning(true)
                activity.selectTab(1)
                Toast.makeText(
                    activity,
                    "Sector reach shown on the map (turn off from the menu)",
                    Toast.LENGTH_LONG
                ).show()
            }
            14 -> {
                // Copy the reselection policy description to the clipboard.
                val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The policy text from `ReselectionLadder.describe()` goes to the clipboard as
                // plain text with a fixed label.
                val text = ReselectionLadder.describe()
                cm.setPrimaryClip(ClipData.newPlainText("BrabeVik reselection policy", text))
                Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show()
            }
            15 -> {
                // Only `which` values 0 to 2 are valid, selecting "3G", "2G" or "other".
                val kind = arrayOf("3G", "2G", "other")[which]
                Toast.makeText(activity, "Survey running (75 s)…", Toast.LENGTH_LONG).show()
                // The 75 s in the toast is only text here; the run length is set inside
                // SurveyTask.
                activity.startWorker(SurveyTask(1, activity, kind), ModemCallback(activity, kind, 3))
            }
            16 -> {
                try {
                    // Opens an email composer with the app version in the subject; if no app can
                    // handle it, the contact address is shown in a toast instead.
                    val uri = Uri.parse("mailto:contact@mail.example")
                    val intent = Intent(Intent.ACTION_SENDTO, uri).putExtra(
                        Intent.EXTRA_SUBJECT,
                        "BrabeVik v" + activity.versionName
                    )
                    activity.startActivity(intent)
                } catch (_: Exception) {
                    Toast.makeText(activity, "contact@mail.example", Toast.LENGTH_LONG)
                        .show()
                }
            }
            17 -> {
                // `which` 6 and 7 (lteCqi, nr5g) run for 90 s and the rest for 60 s, e.g. which 3
                // selects "3Gb2" for 60 s; `which` is also passed on to the task.
                val kind = arrayOf("3G", "2G", "3Gb1", "3Gb2", "3Gf", "volte", "lteCqi", "nr5g")[which]
                val secs = if (which >= 6) 90 else 60
                val msg = when (which) {
                    6 -> "4G capture running (90 s). Keep a speed test / video running."
                    7 -> "5G capture running (90 s). Stay on 5G; keep a speed test / video running."
                    else -> "Raw capture running (60 s). Toggle airplane mode for 5 s."
                }
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                activity.startWorker(RawCaptureTask(activity, kind, secs, which), ModemCallback(activity, kind, 2))
            }
            else -> {
                // Cycle the map's value kind through 1..3.
                CoverageModel.siteFilter = if (CoverageModel.siteFilter >= 3) 1
                else CoverageModel.siteFilter + 1
                activity.mapView.invalidate()
                // Builds the toast from the new value kind's description plus a colour legend,
                // with Arabic text when `arabicUi` is set; the cycle goes 1, 2, 3 and back to 1,
                // and any value below 1 also moves up by one.
                val why = (if (CellAnalysis2.arabicUi) "\u062e\u0631\u064a\u0637\u0629" else "Map") +
                    ": " + MainActivity.describeValueKind() + "  " +
                    (if (CellAnalysis2.arabicUi)
                        "(\u0623\u062e\u0636\u0631 = \u0623\u062d\u0633\u0646\u060c" +
                            " \u0623\u062d\u0645\u0631 = \u0623\u0633\u0648\u0623)"
                    else "(green = better, red = worse)")
                Toast.makeText(activity, why, Toast.LENGTH_LONG).show()
            }
        }
    }
}
