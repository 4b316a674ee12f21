/*
 * Bundles the inputs of one heatmap layer: a reference cell, a zoom and centre point, low and high
 * colour triples, a rows-by-columns grid and a threshold. All fields are final and are stored
 * exactly as given, with no range checks.
 */
package app.brabevik;

// Heatmap layer configuration: reference cell, view scale and centre, palettes and grid size.
public final class LayerConfig {
    public final CellInfo2 cell;
    public final double zoom;
    public final double centerX;
    public final double centerY;
    public final kotlin.Triple lowPalette;
    public final kotlin.Triple highPalette;
    public final int rows;
    public final int columns;
    public final int threshold;

    public LayerConfig(CellInfo2 cell, double zoom, double centerX, double centerY, kotlin.Triple lowPalette, kotlin.Triple highPalette, int rows, int columns, int threshold) {
        this.cell = cell;
        this.zoom = zoom;
        this.centerX = centerX;
        this.centerY = centerY;
        this.lowPalette = lowPalette;
        this.highPalette = highPalette;
        this.rows = rows;
        this.columns = columns;
        this.threshold = threshold;
    }
}
