/*
 * Handles a dialog button press in a way chosen by mode. Mode 0 sets or clears the monitor's
 * operator filter, saves it and refreshes. Modes 1, 2 and any other value copy the text to the
 * clipboard under different clip labels. Mode 3 opens a share chooser for the text.
 */
package app.brabevik

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast

class ActionClickListener2(
    private val mode: Int,
    private val activity: com.example.brabevik.MainActivity,
    private val text: String,
) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, which: Int) {
        when (mode) {
            // Only button index 1 applies the text as the filter. Any other index stores an empty
            // string, so which=0 clears it.
            0 -> { val sel = if (which == 1) text else ""; activity.mon.operatorFilter = sel
                   // The preference is written asynchronously with apply. The monitor is notified
                   // after its field changes, and only this mode dismisses the dialog itself.
                   activity.mon.prefs.edit().putString("plmn", sel).apply()
                   activity.mon.notifyChanged(); d.dismiss() }
            1 -> { val cb = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                   cb.setPrimaryClip(ClipData.newPlainText("BrabeVik", text))
                   Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show() }
            2 -> { val cb = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                   cb.setPrimaryClip(ClipData.newPlainText("BrabeVik simulation", text))
                   // Only this mode picks the toast text by the Arabic UI flag.
                   Toast.makeText(activity, if (CellAnalysis2.arabicUi) "تم النسخ" else "Copied", Toast.LENGTH_SHORT).show() }
            3 -> { val i = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
                   activity.startActivity(Intent.createChooser(i, "Share diagnostic")) }
            else -> { val cb = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                   cb.setPrimaryClip(ClipData.newPlainText("BrabeVik diagnostic", text))
                   Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show() }
        }
    }
}
