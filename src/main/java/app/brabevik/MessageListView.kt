package app.brabevik

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The signalling tab's message list: one row per RRC/NAS message of the live capture or of the
 * log under review, newest first. A tap shows the decoded message, with Copy. While the capture
 * runs the list refreshes itself every second.
 */
class MessageListView(context: Context) : ListView(context) {

    private val rows = ArrayList<SignalSample2>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private var shownCount = -1

    private val rowAdapter = object : BaseAdapter() {
        override fun getCount(): Int = rows.size
        override fun getItem(position: Int): Any = rows[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView as? TextView ?: TextView(context).apply {
                val pad = (6 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad / 2, pad, pad / 2)
                typeface = Typeface.MONOSPACE
                textSize = 12f
            }
            val m = rows[position]
            val detail = m.text.lineSequence().firstOrNull { it.isNotBlank() } ?: ""
            view.text = timeFormat.format(Date(m.time)) + (if (m.active) "  \u2191 " else "  \u2193 ") + m.channel + "  " +
                m.label + (if (m.count >= 0) "  PCI " + m.count else "") + (if (detail.isNotEmpty()) "\n   $detail" else "")
            view.setTextColor(when {
                m.channel == "NAS" -> Color.rgb(0x2E, 0x7D, 0x32)
                m.channel == "NR" -> Color.rgb(0x6A, 0x1B, 0x9A)
                m.label.contains("Reject") || m.label.contains("Reestablishment") -> Color.rgb(0xC6, 0x28, 0x28)
                else -> Color.DKGRAY
            })
            view.setBackgroundColor(if (position == selectedRow()) Color.rgb(0xFF, 0xF3, 0xC4) else Color.TRANSPARENT)
            return view
        }
    }

    private val refresher = object : Runnable {
        override fun run() {
            if (SignallingCapture.capturing && SignallingCapture.events().size != shownCount) applyFilter()
            postDelayed(this, 1000L)
        }
    }

    init {
        adapter = rowAdapter
        onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> showMessage(rows[position]) }
    }

    /** Reloads the rows from the capture: newest first, the reviewed row selected. */
    fun applyFilter() {
        val all = SignallingCapture.events()
        shownCount = all.size
        rows.clear()
        rows.addAll(all.asReversed())
        rowAdapter.notifyDataSetChanged()
        val selected = selectedRow()
        if (selected >= 0) setSelection(selected)
    }

    /** Row of SignallingCapture.reviewIndex (an index into the oldest-first list), or -1. */
    private fun selectedRow(): Int {
        val index = SignallingCapture.reviewIndex
        return if (index in rows.indices) rows.size - 1 - index else -1
    }

    private fun showMessage(m: SignalSample2) {
        val body = StringBuilder()
        if (m.text.isNotEmpty()) body.append(m.text).append("\n\n")
        m.cache?.let { body.append(RrcSchemaDecoder.toDebugString(it, null)).append('\n') }
        body.append(m.meta).append(' ').append(m.channel)
        if (m.count >= 0) body.append(" \u00b7 PCI ").append(m.count)
        if (m.duration > 0) body.append(" \u00b7 ").append(m.duration)
        body.append("\n").append(m.hex)
        val text = TextView(context)
        val pad = (12 * resources.displayMetrics.density).toInt()
        text.setPadding(pad, pad, pad, pad)
        text.typeface = Typeface.MONOSPACE
        text.textSize = 12f
        text.setTextIsSelectable(true)
        text.text = body
        val scroll = ScrollView(context)
        scroll.addView(text)
        AlertDialog.Builder(context).setTitle(m.label).setView(scroll).setPositiveButton("OK", null)
            .setNeutralButton("Copy", DialogClickHandler(context as com.example.brabevik.MainActivity, m, body.toString(), 2)).show()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        applyFilter()
        postDelayed(refresher, 1000L)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(refresher)
        super.onDetachedFromWindow()
    }

    companion object {
        /** EPS NAS message types (3GPP TS 24.301): EMM 0x41-0x69, ESM 0xC1-0xE8. */
        @JvmField
        val messageTypes: Map<Int, String> = mapOf(
            0x41 to "Attach request", 0x42 to "Attach accept", 0x43 to "Attach complete", 0x44 to "Attach reject",
            0x45 to "Detach request", 0x46 to "Detach accept",
            0x48 to "Tracking area update request", 0x49 to "Tracking area update accept",
            0x4A to "Tracking area update complete", 0x4B to "Tracking area update reject",
            0x4C to "Extended service request", 0x4E to "Service reject",
            0x50 to "GUTI reallocation command", 0x51 to "GUTI reallocation complete",
            0x52 to "Authentication request", 0x53 to "Authentication response", 0x54 to "Authentication reject",
            0x55 to "Identity request", 0x56 to "Identity response", 0x5C to "Authentication failure",
            0x5D to "Security mode command", 0x5E to "Security mode complete", 0x5F to "Security mode reject",
            0x60 to "EMM status", 0x61 to "EMM information", 0x62 to "Downlink NAS transport",
            0x63 to "Uplink NAS transport", 0x64 to "CS service notification",
            0x68 to "Downlink generic NAS transport", 0x69 to "Uplink generic NAS transport",
            0xC1 to "Activate default EPS bearer context request", 0xC2 to "Activate default EPS bearer context accept",
            0xC3 to "Activate default EPS bearer context reject", 0xC5 to "Activate dedicated EPS bearer context request",
            0xC6 to "Activate dedicated EPS bearer context accept", 0xC7 to "Activate dedicated EPS bearer context reject",
            0xC9 to "Modify EPS bearer context request", 0xCA to "Modify EPS bearer context accept",
            0xCB to "Modify EPS bearer context reject", 0xCD to "Deactivate EPS bearer context request",
            0xCE to "Deactivate EPS bearer context accept", 0xD0 to "PDN connectivity request",
            0xD1 to "PDN connectivity reject", 0xD2 to "PDN disconnect request", 0xD3 to "PDN disconnect reject",
            0xD4 to "Bearer resource allocation request", 0xD5 to "Bearer resource allocation reject",
            0xD6 to "Bearer resource modification request", 0xD7 to "Bearer resource modification reject",
            0xD9 to "ESM information request", 0xDA to "ESM information response", 0xDB to "Notification",
            0xE8 to "ESM status"
        )
    }
}
