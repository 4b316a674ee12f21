package app.brabevik;

/** Holder behind CellMonitor.rsrpSeries, rsrqSeries and snrSeries. Only the fields name it: no member is read anywhere, so it holds nothing. */
public final class SampleBuffer {
}
