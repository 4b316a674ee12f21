package app.brabevik

import com.example.brabevik.MainActivity

/** Verdicts the user gives to the unusual places of a recording, kept by anomaly key. */
object ReviewStore {
    /** Saves verdict ("real" or "not") for the place; the key already names the recording's place. */
    @JvmStatic
    fun saveVerdict(activity: MainActivity, recording: String, place: SignalSample3, verdict: String) {
        activity.getSharedPreferences(CellAnalysis2.UNUSUAL_PREFS, 0).edit().putString(place.key, verdict).apply()
    }
}
