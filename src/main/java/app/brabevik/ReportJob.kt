/*
 * Runs one report pass for a recording. It first checks the license and may upload a part or the
 * whole recording to Drive. It then reads and parses the recording and may ask an AI provider for
 * an analysis. It gathers sites, cover fields, RRC records, KPI thresholds and a previous-trip
 * comparison, then saves a PDF to Downloads. Progress goes through the monitor's postMessage, and
 * end states also raise a notification. Failures in optional steps are swallowed, while any other
 * throwable ends the pass with a failure message.
 */
package app.brabevik

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.example.brabevik.ReportService
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reportJob(
    partIndex: Int, context: Context,
    fileName: String, recordingUri: String, rrcUri: String?, uploadRecording: Boolean
) {
    val cm = CellMonitor.getInstance(context)
    val prefs = ActivityHost(context)
    // Without a license no step runs, not even the Drive upload.
    if (!CellAnalysis2.isLicensed(context)) {
        cm.postMessage("Report/Drive upload needs a license (free trial ended).", null); return
    }
    val p = prefs.prefs as SharedPreferences
    if (!uploadRecording && partIndex > 0 && p.getBoolean("drive_on", false)) {
        cm.postMessage("Uploading part $partIndex to Google Drive...", null)
        // The part name is the file name without .csv plus _partN.csv, so trip.csv part 2 becomes
        // trip_part2.csv.
        val partName = fileName.removeSuffix(".csv") + "_part$partIndex.csv"
        val r = CellAnalysis2.uploadPartToDrive(context, recordingUri, partName)
        cm.postMessage(if (r.ok) "Drive: $partName uploaded" else "Drive part $partIndex failed: ${r.text}", null)
    }
    if (uploadRecording && p.getBoolean("drive_on", false)) {
        cm.postMessage("Uploading the recording to Google Drive...", null)
        val driveMsg = CellAnalysis2.uploadRecordingToDrive(context, recordingUri, fileName)
        cm.postMessage(driveMsg, null)
        // With auto reports off, the Drive result becomes the notification and the pass stops.
        if (!p.getBoolean("report_auto", true)) {
            ReportService.showReportNotification(context, "BrabeVik", driveMsg, null); return
        }
    }
    // With report_auto off, whole-recording and part passes end here. Only partIndex 0 without
    // uploadRecording goes on to the PDF.
    if (uploadRecording && !p.getBoolean("report_auto", true)) return
    if (partIndex > 0 && !p.getBoolean("report_auto", true)) return
    try {
        cm.postMessage("Report: reading the recording...", null)
        // A null stream makes the elvis throw, and that error lands in the outer catch.
        val text = context.contentResolver.openInputStream(Uri.parse(recordingUri))
            ?.bufferedReader()?.use { it.readText() }
            ?: throw Exception("cannot read the recording")
        // A null parse result means there are no signal rows, so the user is told and the pass
        // ends.
        val rec = CellAnalysis2.parseLog(fileName, text)
            ?: run { cm.postMessage("Report: this recording has no signal rows", null)
                ReportService.showReportNotification(context, "BrabeVik report", "This recording has no signal rows.", null); return }
        var aiText: String? = null; var aiNote: String? = null
        if (p.getBoolean("ai_on", false)) {
            // A blank key for the chosen provider skips the AI step but leaves a note that goes
            // into the PDF.
            val key = prefs.apiKey(prefs.provider())
            if (key.isNullOrBlank()) {
                aiNote = "AI analysis was skipped: no API key saved in Report settings."
            } else {
                val prov = prefs.provider()
                // An unknown provider is labelled Gemini, which matches the else branch that calls
                // GeminiClient.
                cm.postMessage("Report: asking ${when (prov) { "gemini" -> "Gemini"; "openai" -> "OpenAI"; "claude" -> "Claude"; else -> "Gemini" }}...", null)
                val model = prefs.model()
                val prompt = rec.buildPrompt(prefs.language(), p.getBoolean("ai_coords", false))
                val res = when (prov) {
                    "openai" -> withContext(Dispatchers.IO) { OpenAiClient.analyze(model, key, prompt) }
                    "claude" -> ClaudeClient.analyze(key, model, prompt)
                    else -> withContext(Dispatchers.IO) { GeminiClient.analyze(model, key, prompt) }
                }
                aiText = res.label; val m = res.unit
                // On success, a model that differs from the saved one is stored and any pending
                // retry is cleared. On failure, res.value supplies the reason.
                if (aiText != null) { if (m != prefs.model()) prefs.saveModel(m); prefs.setPendingRetry(null) }
                else { aiNote = "AI analysis could not be completed: ${res.value}."
                       // A retryable failure is remembered as "uri\nfileName" for the next launch.
                       if (res.active) { aiNote += " The app will offer to try again the next time you open it."; prefs.setPendingRetry("$recordingUri\n$fileName") } }
            }
        }
        cm.postMessage("Report: building the PDF...", null)
        var sites: EventEntry? = null
        // The site list is built only when some site has both an azimuth and a PCI.
        try { if (cm.sites.any { !it.azimuth.isNaN() && it.pci != null }) sites = CellAnalysis2.buildSiteList(cm.sites, rec.readings) } catch (_: Exception) {}
        val sp = context.getSharedPreferences("brabevik", Context.MODE_PRIVATE)
        // Missing cover fields become empty strings.
        val cover = ProjectInfo(sp.getString("rep_client", "") ?: "", sp.getString("rep_project", "") ?: "", sp.getString("rep_engineer", "") ?: "")
        var rrc: List<Any> = emptyList()
        if (rrcUri != null) {
            try {
                cm.postMessage("Report: decoding the RRC capture...", null)
                // If the RRC capture cannot be read or decoded, rrc stays empty.
                context.contentResolver.openInputStream(Uri.parse(rrcUri))?.use { rrc = CellAnalysis2.parseLogRecords(context, it.readBytes()) }
            } catch (_: Exception) {}
        }
        // These defaults apply when a threshold was never saved.
        val kpi = KpiThresholds(
            sp.getInt("kpi_rsrp", -100), sp.getInt("kpi_rsrp_pct", 95),
            sp.getInt("kpi_sinr", 5), sp.getInt("kpi_sinr_pct", 90),
            sp.getInt("kpi_ho", 6), sp.getInt("kpi_pp", 10), sp.getInt("kpi_ping", 60))
        var compare: SectorReport? = null
        try {
            cm.postMessage("Report: comparing with the previous trip...", null)
            // The match uses the RSRP threshold from kpi. Any failure leaves compare null.
            compare = SectorAnalyzer.findMatchingRun(context, rec, fileName, kpi.rsrpDbm)
        } catch (_: Exception) {}
        val pdf = ReportBuilder.buildReport(rec, aiText, aiNote, sites, cover, kpi, cm.sites, rrc, compare,
            CellAnalysis2.loadUnusualLabels(context))
        val out = "brabevik_report_${PdfExporter.timestampFormat.format(Date())}.pdf"
        // A null save result ends the pass with a notification and no success message.
        val saved = PdfExporter.saveToDownloads(context, out, pdf)
            ?: run { cm.postMessage("Report: could not save the PDF", null)
                ReportService.showReportNotification(context, "BrabeVik report", "Could not save the PDF.", null); return }
        // The saved result is passed along so the message and the notification can open the PDF.
        cm.postMessage("Report ready: Downloads/BrabeVik/$out${if (aiText != null) " (with AI analysis)" else ""}", saved)
        ReportService.showReportNotification(context, "BrabeVik report ready", "$out${if (aiText != null) " (with AI analysis)" else ""} - tap to open", saved)
    } catch (t: Throwable) {
        // When the throwable has no message, its simple class name is shown.
        cm.postMessage("Report failed: ${t.message ?: t.javaClass.simpleName}", null)
        ReportService.showReportNotification(context, "BrabeVik report failed", t.message ?: t.javaClass.simpleName, null)
    }
}
