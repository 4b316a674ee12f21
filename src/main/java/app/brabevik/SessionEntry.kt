package app.brabevik

/** One entry of the session log; kind 0, 1 and 6 are events, and kind 1 entries come in pairs. */
data class SessionEntry(val kind: Int)
