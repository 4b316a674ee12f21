/*
 * Immutable row pairing an RSSI value and cell id with a distance and network name; the
 * constructor only assigns fields.
 */
package app.brabevik;

public final class SignalRecord {
    public final int rssi;
    public final int cellId;
    public final double distance;
    public final String network;

    public SignalRecord(int rssi, int cid, double distance, String network) {
        this.rssi = rssi;
        this.cellId = cid;
        this.distance = distance;
        this.network = network;
    }
}
