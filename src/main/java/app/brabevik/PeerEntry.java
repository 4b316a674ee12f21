package app.brabevik;

/**
 * Another phone in a live comparison, as the relay reports it: device model, technology line,
 * level label and value, cell identity line and the age of its last update in ms.
 */
public final class PeerEntry {
    public final String device;
    public final String tech;
    public final String bigLabel;
    public final String big;
    public final String ids;
    public final long ageMs;

    public PeerEntry(String device, String tech, String bigLabel, String big, String ids, long ageMs) {
        this.device = device;
        this.tech = tech;
        this.bigLabel = bigLabel;
        this.big = big;
        this.ids = ids;
        this.ageMs = ageMs;
    }
}
