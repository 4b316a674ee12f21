package app.brabevik;

/** Holder behind CellMonitor.pinger. Only the field names it: no member of it is read anywhere, so it holds nothing. */
public final class Pinger {
}
