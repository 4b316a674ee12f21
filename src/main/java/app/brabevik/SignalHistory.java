package app.brabevik;

/** Type of CellMonitor.signalHistory (lateinit). Only the field names it: no member is read anywhere, so it holds nothing. */
public final class SignalHistory {
}
