package app.brabevik;

import java.util.List;

/**
 * A section holding a key, its item list and a metric name.
 */
public final class MetricSection extends FloatValueBase {
    public final String key;
    public final List entries;
    public final String metric;

    public MetricSection(String key, List entries, String metric) {
        super();
        this.key = key;
        this.entries = entries;
        this.metric = metric;
    }
}
