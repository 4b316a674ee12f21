package app.brabevik;

import java.util.List;

/**
 * A section holding a key, its item list and a metric name.
 */
public final class MetricSection extends FloatValueBase {
    public final String k;
    public final List items;
    public final String metric;

    public MetricSection(String k, List items, String metric) {
        super();
        this.k = k;
        this.items = items;
        this.metric = metric;
    }
}
