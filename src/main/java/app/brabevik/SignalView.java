/*
 * Renders one signal reading as a single tall custom view, top to bottom: generation pills, a
 * gauge card with a quality badge, a banner when the reading carries a warning, up to three metric
 * tiles, a cell table and a one-minute chart. set stores the reading and requests layout and
 * redraw. onMeasure then sizes the height from the reading, and onDraw paints the sections while
 * advancing a running y offset. The canvas field, the Paint objects and the RectF are shared by
 * all sections, so sections change color, text size or alignment and usually set them back
 * afterwards. countCellRelations feeds both onMeasure and onDraw, so the table height accounts for
 * the relation headers that get drawn.
 */
package app.brabevik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the latest reading: generation pills, the signal gauge card, an optional PCI conflict banner, up to three
 * tiles, the serving and neighbor cell table and a chart of the last 60 s.
 * <p>
 * The layout height is computed in {@link #onMeasure} from the drawing dimensions used in {@link #onDraw}.
 */
public final class SignalView extends View {

    /** The most recent reading to draw, or {@code null} before the first one. */
    public LiveSnap reading;

    /** The canvas while {@link #onDraw} runs, so helpers can draw without it being passed around. */
    public Canvas canvas;

    /**
     * Pixels per density-independent pixel; every size in this class is written in dp and
     * multiplied by this value.
     */
    public final float density = getResources().getDisplayMetrics().density;

    /** Samples shown in the 60 s chart; the last one is drawn at the right edge. */
    public List<Sample2> history = CollectionsKt.emptyList();

    public final int BACKGROUND_COLOR = Color.rgb(11, 16, 32);
    public final int CARD_COLOR = Color.rgb(20, 27, 46);
    public final int GRID_COLOR = Color.rgb(35, 44, 69);
    public final int TEXT_COLOR = Color.rgb(232, 236, 245);
    public final int MUTED_TEXT_COLOR = Color.rgb(154, 166, 194);
    public final int ACCENT_COLOR = Color.rgb(61, 214, 245);

    /** Lower bounds of the quality buckets for a 0 to 1 fraction, best bucket first. */
    public final float[] qualityThresholds = {0.80f, 0.62f, 0.42f, 0.22f, -1f};
    /**
     * Parallel to qualityThresholds and qualityColors: one level index picks the bucket label and
     * its color.
     */
    public final String[] qualityLabels = {"Excellent", "Good", "Fair", "Poor", "Bad"};
    public final int[] qualityColors = {
            Color.rgb(43, 217, 159), Color.rgb(166, 224, 74), Color.rgb(245, 197, 66),
            Color.rgb(255, 138, 61), Color.rgb(255, 77, 94)};

    /**
     * Reused for every filled shape; fillRoundRect and the chart set its color just before each
     * draw.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Outline paint shared by the pills, gauge ring, banner border, table divider and chart line;
     * width and color are set before each use.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    {
        strokePaint.setStyle(Paint.Style.STROKE);
    }
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    {
        // These are the label defaults that onDraw returns to after drawing the badge, banner and
        // table headers, because later sections draw with labelPaint unchanged.
        labelPaint.setColor(MUTED_TEXT_COLOR);
        labelPaint.setTextSize(11 * density);
    }
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    {
        titlePaint.setColor(TEXT_COLOR);
        titlePaint.setTextSize(15 * density);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
    }
    public final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    {
        valuePaint.setColor(TEXT_COLOR);
        valuePaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
    }
    public final Paint monoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    {
        monoPaint.setColor(MUTED_TEXT_COLOR);
        monoPaint.setTextSize(11.5f * density);
        monoPaint.setTypeface(Typeface.MONOSPACE);
    }
    /**
     * Single scratch rectangle overwritten before every rounded-rect or arc draw, so it holds no
     * state between calls.
     */
    public final RectF rect = new RectF();

    public SignalView(Context context) {
        super(context);
    }

    /**
     * Sets the reading to draw and requests a new layout and a redraw.
     *
     * @param snap the latest reading that must be drawn, or {@code null} to draw the placeholder screen.
     */
    public final void set(LiveSnap snap) {
        // onMeasure derives the height from the reading, its cells, relations and warning, so a
        // new layout and a redraw are always needed.
        reading = snap;
        requestLayout();
        invalidate();
    }

    /** Counts the relation headers drawn in the cell table: one each time a row's relation differs from the previous row's. */
    public final int countCellRelations() {
        int relations = 0;
        // With no reading or no cell list there are no headers, so the table adds no header
        // height.
        if (reading == null || reading.cells == null) return 0;
        int prev = -1;
        // Only the first seven cells are examined, the same limit the table uses when drawing
        // rows.
        for (LiveCell cell : CollectionsKt.take(reading.cells, 7))  {
            int relation = cell.kind;
            String label;
            switch (relation) {
                case 1: label = "same cell · other carrier (same site)"; break;
                case 2: label = "other cell · same carrier"; break;
                case 3: label = "other cell · other carrier"; break;
                default: label = ""; break;
            }
            // A header is counted only when the kind changes from the previous row and maps to a
            // non-empty label. For example, kinds 0, 1, 1, 2, 1 give three headers: one at the
            // first 1, one at the 2 and one at the last 1.
            if (relation != prev && label.isEmpty() == false) ++relations;
            prev = cell.kind;
        }
        return relations;
    }

    // -- drawing helpers that use the canvas and sizes at class level --------------------------------

    /**
     * Fills a rounded rectangle with the given color.
     *
     * @param left the left edge in pixels.
     * @param top the top edge in pixels.
     * @param right the right edge in pixels.
     * @param bottom the bottom edge in pixels.
     * @param r the corner radius in pixels.
     * @param color the fill color as an ARGB integer.
     */
    public final void fillRoundRect(float left, float top, float right, float bottom, float r, int color) {
        rect.set(left, top, right, bottom);
        fillPaint.setColor(color);
        // Outside onDraw the canvas is null, so a call then only updates rect and the paint color.
        if (canvas != null) canvas.drawRoundRect(rect, r, r, fillPaint);
    }

    /**
     * Draws text word-wrapped to the given width.
     *
     * @return the baseline below the last drawn line.
     */
    public static float drawWrappedText(Canvas canvas, String text, float x, float y, float maxWidth, Paint paint, int maxLines) {
        int lines = 0;
        // Words are split on single spaces, and lines are built greedily by measuring the growing
        // candidate string.
        List<String> words = StringsKt.split(text, new String[]{" "}, false, 0);
        float lineHeight = paint.getTextSize() * 1.3f;
        String line = "";
        for (String word : words) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            // A line is flushed only when it already holds a word. A single word wider than
            // maxWidth is therefore still drawn whole on its own line.
            if (paint.measureText(candidate) > maxWidth && line.length() > 0) {
                canvas.drawText(line, x, y, paint);
                lines++;
                y += lineHeight;
                // After maxLines lines have been drawn, the remaining words are dropped. The
                // trailing line below runs only when fewer lines were drawn, so the total never
                // exceeds maxLines.
                if (lines >= maxLines) return y;
                line = word;
                continue;
            }
            line = candidate;
        }
        if (line.length() > 0) {
            canvas.drawText(line, x, y, paint);
            y += lineHeight;
        }
        return y;
    }

    @Override
    public final void onDraw(Canvas c) {
        super.onDraw(c);
        canvas = c;
        int width = getWidth();
        float padding = 14 * density;
        // Paints the whole view as a rounded background before any section, including the
        // placeholder.
        fillRoundRect(0, 0, width, getHeight(), 22 * density, BACKGROUND_COLOR);
        if (this.reading == null) {
            labelPaint.setTextSize(padding);
            c.drawText("Waiting for signal...", padding, 42 * density, labelPaint);
            labelPaint.setTextSize(12 * density);
            c.drawText("No signal reading yet (needs Phone permission; Location only for cell IDs).", padding, 66 * density, labelPaint);
            labelPaint.setTextSize(11 * density);
            return;
        }
        LiveSnap reading = this.reading;
        float y = 16 * density;

        int[] generations = {5, 4, 3, 2};
        float pillGap = 6 * density;
        // Four pills share the inner width with three gaps between them.
        float pillWidth = (width - 2 * padding - 3 * pillGap) / 4;
        valuePaint.setTextSize(12.5f * density);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < generations.length; i++) {
            float x = padding + i * (pillWidth + pillGap);
            // Only the pill whose number equals the reading's generation is tinted and outlined in
            // accent. With any other value, all four pills stay muted.
            boolean active = generations[i] == reading.generation;
            if (active) fillRoundRect(x, y, x + pillWidth, y + 34 * density, 10 * density, Color.argb(36, 61, 214, 245));
            strokePaint.setColor(active ? ACCENT_COLOR : GRID_COLOR);
            strokePaint.setStrokeWidth(1.2f * density);
            rect.set(x, y, x + pillWidth, y + 34 * density);
            c.drawRoundRect(rect, 10 * density, 10 * density, strokePaint);
            valuePaint.setColor(active ? TEXT_COLOR : Color.rgb(127, 139, 168));
            c.drawText(generations[i] + "G", x + pillWidth / 2, y + 22 * density, valuePaint);
        }
        valuePaint.setTextAlign(Paint.Align.LEFT);
        valuePaint.setColor(TEXT_COLOR);
        y += 34 * density + 12 * density;

        float cardHeight = 150 * density;
        fillRoundRect(padding, y, width - padding, y + cardHeight, 20 * density, CARD_COLOR);
        int big = reading.big;
        // A big value of Integer.MAX_VALUE means there is no value and gives fraction 0. Otherwise
        // big is scaled linearly between lo and hi and clamped. For example, lo -140, hi -44 and
        // big -100 give 40/96 ≈ 0.417.
        float fraction = (big == Integer.MAX_VALUE) ? 0f : RangesKt.coerceIn((big - reading.lo) / (float) (reading.hi - reading.lo), 0f, 1f);
        String bigLabel = reading.bigLabel;
        int level = CellAnalysis2.getSignalLevel(big, bigLabel);
        // A negative level from getSignalLevel falls back to the first threshold the fraction
        // reaches. Tracing 0.417: it misses 0.42 but reaches 0.22, giving index 3, "Poor".
        if (level < 0) {
            level = qualityThresholds.length - 1;
            for (int i = 0; i < qualityThresholds.length; i++)
                if (fraction >= qualityThresholds[i]) {
                    level = i;
                    break;
                }
        }

        // The gauge center sits 74 dp right of the padding and vertically centered in the 150 dp
        // card; a 50 dp radius with a 12 dp stroke keeps the ring inside the card.
        float cx = padding + 16 * density + 58 * density, cy = y + cardHeight / 2;
        float gaugeRadius = 50 * density;
        strokePaint.setStrokeWidth(12 * density);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(GRID_COLOR);
        c.drawCircle(cx, cy, gaugeRadius, strokePaint);
        strokePaint.setColor(qualityColors[level]);
        rect.set(cx - gaugeRadius, cy - gaugeRadius, cx + gaugeRadius, cy + gaugeRadius);
        if (big != Integer.MAX_VALUE)
            c.drawArc(rect, -90f, (360f * Math.max(0.06f, fraction)), false, strokePaint);
        // The cap is set back to BUTT so later strokes such as the table divider and chart line
        // get square ends.
        strokePaint.setStrokeCap(Paint.Cap.BUTT);

        valuePaint.setTextSize(28 * density);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        c.drawText(big == Integer.MAX_VALUE ? "-" : String.valueOf(big), cx, cy + 8 * density, valuePaint);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        c.drawText(bigLabel + " · dBm", cx, cy + 26 * density, labelPaint);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        valuePaint.setTextAlign(Paint.Align.LEFT);

        int risk = level;
        float textLeft = cx + gaugeRadius + 22 * density;
        float textRight = width - padding - 12 * density;
        float textWidth = textRight - textLeft;
        float textTop = y + 22 * density;

        // With no value the badge reads "No value", but it is still tinted with the color of the
        // computed level.
        String riskText = (big == Integer.MAX_VALUE) ? "No value" : qualityLabels[risk];
        labelPaint.setTextSize(12 * density);
        // The badge width is the measured text plus 9 dp of padding on each side, matching the 9
        // dp text inset below.
        float pillWidth2 = 18 * density + labelPaint.measureText(riskText);
        fillRoundRect(textLeft, textTop, textLeft + pillWidth2, textTop + 24 * density, 8 * density,
                Color.argb(40, Color.red(qualityColors[risk]), Color.green(qualityColors[risk]), Color.blue(qualityColors[risk])));
        labelPaint.setColor(qualityColors[risk]);
        c.drawText(riskText, textLeft + 9 * density, textTop + 16.5f * density, labelPaint);
        labelPaint.setColor(MUTED_TEXT_COLOR);
        labelPaint.setTextSize(11 * density);

        titlePaint.setTextSize(15 * density);
        // The tech text is wrapped to at most two title lines, starting 46 dp below the badge top.
        // The returned baseline positions the ids text, which may wrap to three monospace lines.
        float metricsY = drawWrappedText(c, reading.tech, textLeft, textTop + 24 * density + 22 * density, textWidth, titlePaint, 2);
        drawWrappedText(c, reading.ids, textLeft, metricsY + 2 * density, textWidth, monoPaint, 3);
        y += cardHeight + 12 * density;

        // The banner adds 42 dp (32 dp box plus 10 dp gap), the same amount onMeasure adds when
        // warn is non-empty.
        if (reading.warn.length() > 0) {
            int warningFg = Color.rgb(245, 197, 66), warningBg = Color.argb(36, 245, 197, 66);
            fillRoundRect(padding, y, width - padding, y + 32 * density, 12 * density, warningBg);
            strokePaint.setColor(warningFg);
            strokePaint.setStrokeWidth(1.2f * density);
            c.drawRoundRect(new RectF(padding, y, width - padding, y + 32 * density), 12 * density, 12 * density, strokePaint);
            labelPaint.setColor(warningFg);
            labelPaint.setTextSize(12.5f * density);
            c.drawText("⚠ PCI conflict · " + reading.warn, padding + 12 * density, y + 21 * density, labelPaint);
            labelPaint.setColor(MUTED_TEXT_COLOR);
            labelPaint.setTextSize(11 * density);
            y += 32 * density + 10 * density;
        }

        float tileHeight = 72 * density;
        float tileGap = 10 * density;
        float tileWidth = (width - 2 * padding - 2 * tileGap) / 3;
        // At most three tiles are drawn, each a third of the inner width minus two gaps; extra
        // tiles are ignored.
        for (int i = 0, to = Math.min(3, reading.tiles.size()); i < to; i++) {
            LiveTile tile = reading.tiles.get(i);
            float x = padding + i * (tileWidth + tileGap);
            fillRoundRect(x, y, x + tileWidth, y + tileHeight, 16 * density, CARD_COLOR);
            c.drawText(tile.label, x + 12 * density, y + 20 * density, labelPaint);

            valuePaint.setTextSize(19 * density);
            // Non-numeric tile text is passed to getSignalLevel as Integer.MAX_VALUE, and a
            // negative level leaves the value in the plain text color.
            Integer value = StringsKt.toIntOrNull(tile.text);
            int tileLevel = CellAnalysis2.getSignalLevel((value != null) ? value : Integer.MAX_VALUE, tile.label);
            valuePaint.setColor(tileLevel >= 0 ? qualityColors[tileLevel] : TEXT_COLOR);
            c.drawText(tile.text, x + 12 * density, y + 44 * density, valuePaint);
            valuePaint.setColor(TEXT_COLOR);
            if (tile.unit.length() > 0)
                c.drawText(tile.unit, x + 12 * density + valuePaint.measureText(tile.text) + 4 * density, y + 44 * density, labelPaint);

            if (tile.pct >= 0) {
                float barY = y + 55 * density, barHeight = 5 * density;
                fillRoundRect(x + 12 * density, barY, x + tileWidth - 12 * density, barY + barHeight, 3 * density, GRID_COLOR);
                // The bar fill runs from 6% of the track at pct 0 to the full track at pct 1. For
                // example, pct 0.5 fills 53% of the track.
                float fill = (0.06f + 0.94f * tile.pct) * (tileWidth - 24 * density);
                // Without a level from getSignalLevel, the bar color comes from the same threshold
                // buckets applied to pct.
                if (tileLevel < 0) {
                    tileLevel = qualityThresholds.length - 1;
                    for (int index_ = 0; index_ < qualityThresholds.length; index_++)
                        if (tile.pct >= qualityThresholds[index_]) {
                            tileLevel = index_;
                            break;
                        }
                }
                fillRoundRect(x + 12 * density, barY, x + 12 * density + fill, barY + barHeight, 3 * density, qualityColors[tileLevel]);
            }
        }
        y += tileHeight + 12 * density;

        // The row count is clamped to 1 to 7, so an empty or missing list still reserves one row.
        int rows = reading.cells != null ? reading.cells.size() : 1;
        rows = RangesKt.coerceIn(rows, 1, 7);
        // The height is the title band, header band, 28 dp per row, 18 dp per relation header and
        // bottom padding. Row and header terms match the per-row increments in the loop below.
        float tableHeight = 22 * density + 40 * density + rows * 28 * density + countCellRelations() * 18 * density + padding;
        fillRoundRect(padding, y, width - padding, y + tableHeight, 20 * density, CARD_COLOR);
        titlePaint.setTextSize(15 * density);
        c.drawText("Serving & neighbors", padding + padding, y + 26 * density, titlePaint);

        List<LiveCell> cells = reading.cells;
        LiveCell serving = CollectionsKt.firstOrNull(cells);
        int servingArfcn = (serving != null) ? serving.value : Integer.MAX_VALUE;
        List<String> cols = CollectionsKt.take(reading.cols, 3);
        // The table content is inset by padding inside the card, so tableRight and the left edge
        // padding + padding bound every column.
        float tableRight = (width - padding) - padding;
        float tableWidth = tableRight - (padding + padding);
        // Value columns share the width left after a 40 dp Δ column and 92 dp reserved for the
        // cell label, capped at 60 dp each. The Math.max guard avoids dividing by zero when there
        // are no columns.
        float colWidth = Math.min(60 * density, (tableWidth - 40 * density - 92 * density) / Math.max(1, cols.size()));
        float ty = y + 40 * density;

        labelPaint.setTextSize(10.5f * density);
        labelPaint.setColor(MUTED_TEXT_COLOR);
        float labelY = ty + 12 * density;

        c.drawText("Cell", padding + padding, labelY, labelPaint);

        labelPaint.setTextAlign(Paint.Align.RIGHT);
        int index = 0;
        for (String col : cols)
            c.drawText(col, tableRight - 40 * density - (cols.size() - 1 - index++) * colWidth - 4 * density, labelY, labelPaint);

        c.drawText("Δ", tableRight, labelY, labelPaint);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTextSize(11 * density);
        strokePaint.setColor(GRID_COLOR);
        strokePaint.setStrokeWidth(1f * density);
        c.drawLine(padding + padding, ty + 18 * density, tableRight, ty + 18 * density, strokePaint);
        ty += 22 * density;

        valuePaint.setTextSize(12.5f * density);
        int prev = -1, row = 0;
        // The loop uses the same relation-header rule as countCellRelations, so the ty advance
        // matches the height reserved in tableHeight.
        for (LiveCell cell : CollectionsKt.take(cells, 7)) {
            String relation;
            switch (cell.kind) {
                case 1: relation = "same cell · other carrier (same site)"; break;
                case 2: relation = "other cell · same carrier"; break;
                case 3: relation = "other cell · other carrier"; break;
                default: relation = ""; break;
            }
            if (cell.kind != prev && relation.length() > 0) {
                labelPaint.setColor(MUTED_TEXT_COLOR);
                c.drawText(relation, padding + padding, ty + 11 * density, labelPaint);
                ty += 18 * density;
            }
            // The first row is treated as the serving cell and gets a faint accent highlight
            // behind it.
            if (row == 0) fillRoundRect(padding + padding - 6 * density, ty + density, tableRight + 6 * density, ty + 25 * density, 8 * density, Color.argb(26, 61, 214, 245));

            monoPaint.setColor(row == 0 ? TEXT_COLOR : MUTED_TEXT_COLOR);
            // This works out to the left edge of the first value column minus the table's left
            // edge and 2 dp. It is the room available for the cell label.
            float labelBoxWidth = (tableRight - 40 * density) - (cols.size() - 1) * colWidth - colWidth - (padding + padding) - 2 * density;
            float textY = ty + 17 * density;
            String label = cell.label;
            // The label is trimmed one character at a time until it fits, but never below three
            // characters. A very narrow layout can therefore still overlap the first column.
            while (label.length() > 3 && monoPaint.measureText(label) > labelBoxWidth)
                label = StringsKt.dropLast(label, 1);
            c.drawText(label, padding + padding, textY, monoPaint);
            // The order of value, qci and sn pairs with the first three column names. cols holds
            // at most three entries, so the index stays in range.
            int[] values = {cell.value, cell.qci, cell.sn};
            valuePaint.setTextAlign(Paint.Align.RIGHT);
            int currentValueIndex = 0;
            for (String c_ : cols) {
                int value = values[currentValueIndex++];
                int valueLevel = CellAnalysis2.getSignalLevel(value, c_);
                float right = tableRight - 40 * density - (cols.size() - 1 - (currentValueIndex - 1)) * colWidth;
                if (valueLevel >= 0) {
                    int chipColor = qualityColors[valueLevel];
                    fillRoundRect(right - colWidth + 6 * density, ty + 4 * density, right, ty + 22 * density, 6 * density,
                            Color.argb(44, Color.red(chipColor), Color.green(chipColor), Color.blue(chipColor)));
                }
                valuePaint.setColor(valueLevel >= 0 ? qualityColors[valueLevel] : MUTED_TEXT_COLOR);
                // Integer.MAX_VALUE marks a missing value and is shown as a dash in the muted
                // color.
                c.drawText(value == Integer.MAX_VALUE ? "—" : String.valueOf(value), right - 4 * density, ty + 17.5f * density, valuePaint);
            }
            valuePaint.setColor(TEXT_COLOR);
            valuePaint.setTextAlign(Paint.Align.LEFT);
            monoPaint.setTextAlign(Paint.Align.RIGHT);
            monoPaint.setColor(MUTED_TEXT_COLOR);
            if (row == 0) c.drawText("srv", tableRight, textY, monoPaint);
            else if (servingArfcn != Integer.MAX_VALUE && cell.value != Integer.MAX_VALUE) { int delta = cell.value - servingArfcn; c.drawText((delta > 0 ? "+" : "") + delta, tableRight, textY, monoPaint); }
            monoPaint.setTextAlign(Paint.Align.LEFT);
            ty += 28 * density;
            prev = cell.kind;
            ++row;
        }
        // With one or no cells, a notice is drawn below the rows in the space the table reserves
        // for its bottom padding.
        if (cells.size() <= 1) c.drawText("No neighbor reported by the phone", padding + padding, ty + 15 * density, labelPaint);
        monoPaint.setColor(MUTED_TEXT_COLOR);

        y += tableHeight + 12 * density;
        float historyHeight = 104 * density;
        fillRoundRect(padding, y, width - padding, y + historyHeight, 20 * density, CARD_COLOR);
        titlePaint.setTextSize(15 * density);
        c.drawText("Last 60 s", padding + padding, y + 26 * density, titlePaint);
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        c.drawText(bigLabel + " · 1 s", tableRight, y + 26 * density, labelPaint);
        labelPaint.setTextAlign(Paint.Align.LEFT);

        float graphLeft = padding + padding,graphRight = tableRight;
        float graphTop = y + 38 * density, graphBottom = y + historyHeight - 12 * density;
        float graphWidth = graphRight - graphLeft, graphHeight = graphBottom - graphTop;
        // The poor band covers roughly the lowest third of the scale. With lo -140 and hi -44,
        // (int)(96 × 0.33) = 31 gives a threshold of -109 and a fraction of 31/96 ≈ 0.32, shaded
        // from that height down to the graph bottom.
        int poorThreshold = reading.lo + (int) ((reading.hi - reading.lo) * 0.33f);
        float poorFraction = (poorThreshold == Integer.MAX_VALUE) ? 0f : RangesKt.coerceIn(((poorThreshold - reading.lo) / (float) (reading.hi - reading.lo)), 0f, 1f);
        float poorY = graphBottom - poorFraction * graphHeight;
        fillPaint.setColor(Color.argb(30, 255, 77, 94));
        c.drawRect(graphLeft, poorY, graphRight, graphBottom, fillPaint);

        List<Integer> series = new ArrayList<>();
        for (Sample2 sample : history)
            series.add(sample.rsrp);

        int validSamples = 0;
        // A line needs at least two samples that are not Integer.MAX_VALUE. Otherwise
        // "Collecting..." is shown instead.
        if (series.isEmpty() == false)
            for (int index_ = 0; index_ < series.size(); index_++)
                if (series.get(index_) != Integer.MAX_VALUE) ++validSamples;

        if (validSamples >= 2) {
            strokePaint.setColor(ACCENT_COLOR);
            strokePaint.setStrokeWidth(2.4f * density);
            // The chart spans 60 one-second slots; the newest sample sits at the right edge.
            float step = graphWidth / 59f;
            // Slots run from 0 at graphLeft to 59 at graphRight. With 10 samples, offset is 50, so
            // the first sample lands in slot 50 and the last in slot 59.
            int offset = 60 - series.size();
            float prevX = Float.NaN, prevY = Float.NaN;
            int sampleIndex = 0;
            for (int sample : series) {
                if (sample == Integer.MAX_VALUE) {
                    // A missing sample clears the previous point, so the line breaks there and
                    // resumes at the next valid sample.
                    prevX = Float.NaN;
                } else {
                    float x = graphLeft + (offset + sampleIndex) * step;
                    float sampleFraction = (sample == Integer.MAX_VALUE) ? 0f : RangesKt.coerceIn((sample - reading.lo) / (float) (reading.hi - reading.lo), 0f, 1f);
                    float sampleY = graphBottom - sampleFraction * graphHeight;
                    if (!Float.isNaN(prevX)) c.drawLine(prevX, prevY, x, sampleY, strokePaint);
                    prevX = x;
                    prevY = sampleY;
                }
                ++sampleIndex;
            }
            // The last valid point is marked with a filled accent dot.
            if (!Float.isNaN(prevX)) { fillPaint.setColor(ACCENT_COLOR); c.drawCircle(prevX, prevY, 4 * density, fillPaint); }
        }
        else c.drawText("Collecting...", graphLeft, (graphTop + graphBottom) / 2, labelPaint);
        // Clearing the canvas makes later fillRoundRect calls made outside a draw pass draw
        // nothing.
        canvas = null;
    }

    /** Full height needed to show everything. */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float height;
        // The placeholder needs 90 dp. All heights here are in dp and are scaled by density at the
        // end.
        if (reading == null) height = 90;
        else height = 370 + RangesKt.coerceIn(reading.cells != null ? reading.cells.size() : 1, 1, 7) * 28 + countCellRelations() * 18 + 146 +
                ((reading != null && reading.warn != null && reading.warn.length() != 0) ? 42 : 0);
        // The height spec is ignored: the view always asks for its full content height and takes
        // the width it is given.
        setMeasuredDimension(width, (int) (height * density));
    }
}
