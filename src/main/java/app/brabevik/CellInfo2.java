package app.brabevik;

public final class CellInfo2 {
    public final String key;
    public final String name;
    public final double lat;
    public final double lon;
    public double azimuth;
    public final double height;
    public double tilt;
    public double power;
    public double gain;
    public boolean active;
    public final boolean visible;
    public Integer band;
    public final Integer channel;

    /** Set bits of {@code defaults} replace tilt, power, gain, visible and channel by their default values. */
    public CellInfo2(String key, String name, double lat, double lon, double azimuth, double height, double tilt,
                     double power, double gain, boolean visible, Integer band, Integer channel, int defaults) {
        // This constructor always sets active to true. For example, defaults 0xC0 sets tilt to 30
        // and power to 4 and keeps every other argument.
        this(key, name, lat, lon, azimuth, height, (defaults & 0x40) != 0 ? 30.0 : tilt,
                (defaults & 0x80) != 0 ? 4.0 : power, (defaults & 0x100) != 0 ? 0.0 : gain,
                true, (defaults & 0x400) != 0 ? false : visible, band, (defaults & 0x1000) != 0 ? null : channel);
    }

    public CellInfo2(String key, String name, double lat, double lon, double azimuth,
                     double height, double tilt, double power, double gain,
                     boolean active, boolean visible, Integer band, Integer channel) {
        this.key = key;
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.azimuth = azimuth;
        this.height = height;
        this.tilt = tilt;
        this.power = power;
        this.gain = gain;
        this.active = active;
        this.visible = visible;
        this.band = band;
        this.channel = channel;
    }

    /**
     * The copy's azimuth, tilt, power, gain, active and band can change without touching the
     * original.
     */
    public final CellInfo2 copy() {
        return new CellInfo2(key, name, lat, lon, azimuth, height, tilt, power, gain, active, visible, band, channel);
    }

    public final String label() {
        String s = name;
        // A NaN azimuth is left out of the label; otherwise the azimuth is truncated to a whole
        // number.
        if (!Double.isNaN(azimuth)) s += " az " + (int) azimuth;
        String s2;
        if (band != null) { int b = band; String f = "  " + CoverageModel.bandName(b) + " " + b; s2 = (f == null) ? "" : f; } else s2 = "";
        return s + s2;
    }

    public final double score() {
        return CoverageModel.earfcnToFrequency(band);
    }
}
