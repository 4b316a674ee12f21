package app.brabevik;

/** The licence server's answer to a request; flag is true only when the server accepted it. */
public final class LicenseStateResult {
    public final boolean flag;

    public LicenseStateResult(boolean flag) {
        this.flag = flag;
    }
}
