package app.brabevik

import com.example.brabevik.MainActivity

/** Verdicts the user gives to the unusual places of a recording, kept by anomaly key. */
object ReviewStore {
    /** SharedPreferences file of the verdicts; CellAnalysis2.loadUnusualLabels reads it. */
    const val PREFS = "brabevik_unusual"

    /** Saves verdict ("real" or "not") for the place; the key already names the recording's place. */
    @JvmStatic
    fun saveVerdict(activity: MainActivity, recording: String, place: SignalSample3, verdict: String) {
        activity.getSharedPreferences(PREFS, 0).edit().putString(place.key, verdict).apply()
    }
}
