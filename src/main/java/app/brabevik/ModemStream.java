package app.brabevik;

/**
 * One packet of a modem signalling capture: capture time in seconds, protocol id (for example 12
 * for RRC, 1 for measurements), direction (1 = uplink) and the raw payload.
 */
public final class ModemStream {
    public final double time;
    public final int protocol;
    public final int direction;
    public final byte[] payload;

    public ModemStream(double time, int protocol, int direction, byte[] payload) {
        this.time = time;
        this.protocol = protocol;
        this.direction = direction;
        this.payload = payload;
    }
}
