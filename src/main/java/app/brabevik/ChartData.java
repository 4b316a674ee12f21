/*
 * Groups a chart's values, colours, weights and enabled flags with a point list and two maps keyed
 * by id and by name. The constructor stores every reference as given, without checking that the
 * lengths agree.
 */
package app.brabevik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ChartData {
    public ChartData(float[] values, int[] colors, float[] weights,
                     boolean[] enabled, ArrayList points,
                     HashMap byId, HashMap byName) {
        this.values = values;
        this.colors = colors;
        this.weights = weights;
        this.enabled = enabled;
        this.points = points;
        this.byId = byId;
        this.byName = byName;
    }

    public final float[] values;
    public final int[] colors;
    public final float[] weights;
    public final boolean[] enabled;
    public final List points;
    public final Map byId;
    public final Map byName;
}
