/*
 * Plain mutable record of a state code, an owner, a position and a retry count.
 */
package app.brabevik;

public final class ProbeState {
    public int state;
    public CoChannelSample owner;
    public double lat;
    public double lon;
    public int retries;
}
