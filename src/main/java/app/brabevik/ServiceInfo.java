package app.brabevik;

/** Type of CellMonitor.serviceInfo. Only the field names it: no member is read anywhere, so it holds nothing. */
public final class ServiceInfo {
}
