package app.brabevik;

/**
 * The licence server's answer to a request; flag is true only when the server accepted it,
 * message is its text (or the failure), validUntil the expiry it gave in epoch ms (0 if none).
 */
public final class LicenseStateResult {
    public final boolean flag;
    public final String message;
    public final long validUntil;

    public LicenseStateResult(boolean flag, String message, long validUntil) {
        this.flag = flag;
        this.message = message;
        this.validUntil = validUntil;
    }
}
