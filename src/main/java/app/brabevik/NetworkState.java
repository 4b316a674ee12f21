package app.brabevik;

/** Type of CellMonitor.networkState. Only the field names it: no member is read anywhere, so it holds nothing. */
public final class NetworkState {
}
