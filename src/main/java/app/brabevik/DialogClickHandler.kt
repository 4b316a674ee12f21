/*
 * Turns a dialog button press into one of four actions, picked by kind. Kind 0 saves an offset
 * from a text field and starts a background monitor test. Kind 1 clears the host's pending retry
 * and reopens the license dialog. Kind 2 copies text to the clipboard, and any other kind writes
 * speed-test values into a cell row and reruns the simulation. Each constructor fixes kind and
 * fills the untyped payload and argument fields, which onClick casts back by kind.
 */
package app.brabevik

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.EditText
import android.widget.Toast
import com.example.brabevik.MainActivity

// Dialog click listener; kind selects which dialog action runs.
class DialogClickHandler : DialogInterface.OnClickListener {

    val activity: MainActivity
    val kind: Int
    /**
     * Typed Any? because each kind keeps a different object here, so a kind paired with the wrong
     * types throws a ClassCastException on click.
     */
    val payload: Any?
    val argument: Any?

    constructor(host: ActivityHost, activity: MainActivity, parts: List<String>) {
        kind = 1
        this.activity = activity
        payload = host
        argument = parts
    }

    constructor(edt: EditText, prefs: SharedPreferences, activity: MainActivity) {
        kind = 0
        this.activity = activity
        payload = edt
        argument = prefs
    }

    /**
     * onClick casts payload and argument by kind: 2 needs a SignalSample2 and a String, and any
     * kind other than 0, 1 or 2 needs a CellInfo2 and a SpeedResult.
     */
    constructor(activity: MainActivity, payload: Any?, argument: Any?, kind: Int) {
        this.kind = kind
        this.activity = activity
        this.payload = payload
        this.argument = argument
    }

    override fun onClick(dlg: DialogInterface, w: Int) {
        when (kind) {
            0 -> {
                val edt = payload as EditText
                val prefs = argument as SharedPreferences
                // Empty or non-numeric input falls back to 15: "abc" stores 15 and "20" stores 20.
                val off = edt.text.toString().toIntOrNull() ?: 15
                prefs.edit().putInt("test_ad_off", off).apply()
                activity.selectTab(4)
                val mon = activity.mon
                val onAdOn = ResultActionHandler(28, activity)
                val onResult = ResultActionHandler(29, activity)
                // CellAnalysis2.isBusy stops a second concurrent test: when it is set, the user
                // sees a message and no thread starts.
                if (CellAnalysis2.isBusy) { onResult.show("A test is already running."); return }
                // The flag is set on the dialog's thread before the worker starts, so a quick
                // second click already sees it.
                CellAnalysis2.isBusy = true
                Thread(MonitorTask(off, mon, onAdOn, onResult)).start()
            }
            1 -> {
                val host = payload as ActivityHost
                val parts = argument as List<String>
                host.setPendingRetry(null)
                activity.showLicenseDialog(ActionTask(activity, parts, 0))
            }
            2 -> {
                val message = payload as SignalSample2
                val text = argument as String
                val clipboard = activity.getSystemService("clipboard") as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(message.label, text))
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(activity, "Copied", 0).show()
            }
            else -> {
                val row = payload as CellInfo2
                val speedResult: SpeedResult = argument as SpeedResult
                // Only download, upload and ping come from the speed result; the row keeps its own
                // tilt and band.
                MainActivity.storeRowValues(row, speedResult.download, speedResult.upload, row.tilt, speedResult.ping, true, row.band)
                CoverageModel.siteFilter = 2
                activity.runSimulation()
            }
        }
    }
}
