/*
 * Draws a report for the trip held in the trip field as stacked cards. There are three rows of two
 * stat boxes, a five-band time-share bar, a list of one to three top cells with bands and
 * counters, and an optional note. A null trip draws only a placeholder card. onMeasure predicts
 * the height that onDraw lays out, using the same clamped cell-row count and the same buildNote
 * null test. cardPaint, textPaint and cardRect are shared scratch objects, so each drawing step
 * sets the colour, typeface, size and alignment it needs first.
 */
package app.brabevik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Trip report: soft cards with stat boxes. */
public final class TripReportView extends View {
    public final float density = getResources().getDisplayMetrics().density;
    public final Paint cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF cardRect = new RectF();
    /**
     * Read on every measure and draw; a null trip selects the placeholder layout in both.
     */
    public CellSnapshot3 trip;
    public boolean recording;

    public TripReportView(Context context) { super(context); }

    /**
     * Draws one box 96 density units tall, with a muted title, a large bold monospace value in
     * valueColor, an optional unit and an optional sub line. An empty unit or sub string skips
     * that text. Every text step resets typeface, size and colour because textPaint is shared. The
     * method relies on textPaint being left-aligned, which onDraw restores after its centred
     * labels.
     */
    public final void drawStatCard(Canvas c, float left, float top, float width,
                      String title, String value, String unit, String sub, int valueColor) {
        float h = 96 * density;
        ChartDrawing.drawFilledRoundRect(c, cardRect, left, top, left + width, top + h, 18 * density, cardPaint, ChartDrawing.COLOR_SURFACE);
        ChartDrawing.drawStrokedRoundRect(c, cardRect, left, top, left + width, top + h, 18 * density, cardPaint, ChartDrawing.COLOR_BORDER, 1.2f * density);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(12 * density);
        textPaint.setColor(ChartDrawing.COLOR_MUTED);
        c.drawText(title, left + 14 * density, top + 24 * density, textPaint);
        textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        textPaint.setTextSize(26 * density);
        textPaint.setColor(valueColor);
        float baseline = top + 58 * density;
        c.drawText(value, left + 14 * density, baseline, textPaint);
        // The width is measured while the large value font is still set, so the unit starts 4
        // units after the big digits.
        float unitOffset = textPaint.measureText(value);

        if (!unit.isEmpty()) {
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(12 * density);
            textPaint.setColor(ChartDrawing.COLOR_MUTED);
            c.drawText(unit, left + 14 * density + unitOffset + 4 * density, baseline, textPaint);
        }

        if (!sub.isEmpty()) {
            textPaint.setTypeface(Typeface.MONOSPACE);
            textPaint.setTextSize(11.5f * density);
            textPaint.setColor(ChartDrawing.COLOR_MUTED);
            c.drawText(sub, left + 14 * density, top + 82 * density, textPaint);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        float pad = 14 * density;

        final CellSnapshot3 snap = trip;
        if (snap == null) {
            ChartDrawing.drawFilledRoundRect(canvas, cardRect, pad, pad, width - pad, 120 * density, 18 * density, cardPaint, ChartDrawing.COLOR_SURFACE);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(15 * density);
            textPaint.setColor(ChartDrawing.COLOR_TEXT);
            canvas.drawText("No trip yet", pad + 16 * density, 50 * density, textPaint);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(13 * density);
            textPaint.setColor(ChartDrawing.COLOR_MUTED);
            canvas.drawText("Press REC, drive, then STOP: the trip report appears here.", pad + 16 * density, 80 * density, textPaint);
            return;
        }

        // One card framework, rows built from boxes of equal height.
        float gap = 12 * density;
        // Two equal boxes share the width left after both side paddings and one gap. For example,
        // width 1080 at density 3 gives pad 42, gap 36 and box (1080 - 84 - 36) / 2 = 480.
        float boxWidth = (width - 2 * pad - gap) / 2f;
        float boxHeight = 96 * density;
        // rowTop moves down by one box height plus the gap per row. The row 1 duration splits
        // snap.time by 60, so 125 shows as 2:05. Its title gains "(recording)" while recording is
        // set.
        float rowTop = pad;

        // Row 1: Duration | Distance
        drawStatCard(canvas, pad, rowTop, boxWidth, recording ? "Duration (recording)" : "Duration",
                String.format(Locale.US, "%d:%02d", snap.time / 60, snap.time % 60), "", "", ChartDrawing.COLOR_TEXT);
        drawStatCard(canvas, pad + boxWidth + gap, rowTop, boxWidth, "Distance",
                String.format(Locale.US, "%.2f", snap.rsrp), "km", "", ChartDrawing.COLOR_TEXT);
        rowTop += boxHeight + gap;

        // Row 2: signal averages (RSRP | SINR)
        Double rsrpRow2 = snap.sinr;
        String rsrpTxt = rsrpRow2 == null ? "-" : String.format(Locale.US, "%.1f", rsrpRow2);
        String rsrpSub = rsrpRow2 == null ? "" : ("min " + snap.pci + " · max " + snap.earfcn);
        // A null average shows "-", no sub line and the plain text colour. Otherwise the value is
        // truncated toward zero to an int and graded over -130 to -70, so -95.7 is graded as -95.
        int rsrpColor = rsrpRow2 == null ? ChartDrawing.COLOR_TEXT : CellAnalysis2.getQualityColor((int) rsrpRow2.doubleValue(), -130, -70);
        drawStatCard(canvas, pad, rowTop, boxWidth, snap.signalName + " avg", rsrpTxt, "", rsrpSub, rsrpColor);
        Double rsrqRow2 = snap.rsrq;
        String sinrTxt = rsrqRow2 == null ? "-" : String.format(Locale.US, "%.1f", rsrqRow2);
        // Uses the same null handling as the box before it, but grades over -5 to 30.
        int sinrColor = rsrqRow2 == null ? ChartDrawing.COLOR_TEXT : CellAnalysis2.getQualityColor((int) rsrqRow2.doubleValue(), -5, 30);
        drawStatCard(canvas, pad + boxWidth + gap, rowTop, boxWidth, "SINR avg", sinrTxt, "dB", snap.band + " readings", sinrColor);
        rowTop += boxHeight + gap;

        // Row 3: BrabeVik score | Speed tests
        int scoreRow3 = snap.rankCount;
        // A negative rankCount shows "-" in the plain colour; otherwise the value is graded over 0
        // to 100.
        String scoreTxt = scoreRow3 < 0 ? "-" : String.valueOf(scoreRow3);
        int scoreColor = scoreRow3 < 0 ? ChartDrawing.COLOR_TEXT : CellAnalysis2.getQualityColor(scoreRow3, 0, 100);
        drawStatCard(canvas, pad, rowTop, boxWidth, "BrabeVik score", scoreTxt, "/100", "own formula, not ETSI", scoreColor);
        ValueFormatter speedFormat = ValueFormatter.SPEED_VALUE;
        String speedTxt = (String) speedFormat.invoke(snap.latitude);
        // The ping and jitter sub line appears only when snap.seconds, which the title shows as
        // the test count, is non-zero.
        String speedSub = snap.seconds == 0 ? "" : ("ping " + speedFormat.invoke(snap.longitude) + " · jitter " + speedFormat.invoke(snap.altitude) + " ms");
        drawStatCard(canvas, pad + boxWidth + gap, rowTop, boxWidth, "Speed tests (" + snap.seconds + ")", speedTxt, "Mbps DL", speedSub, ChartDrawing.COLOR_TEXT);
        rowTop += boxHeight + gap;

        // Row 4: signal distribution over %.
        float distHeight = 132 * density;
        ChartDrawing.drawFilledRoundRect(canvas, cardRect, pad, rowTop, width - pad, rowTop + distHeight, 20 * density, cardPaint, ChartDrawing.COLOR_SURFACE);
        ChartDrawing.drawStrokedRoundRect(canvas, cardRect, pad, rowTop, width - pad, rowTop + distHeight, 20 * density, cardPaint, ChartDrawing.COLOR_BORDER, 1.2f * density);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(15 * density);
        textPaint.setColor(ChartDrawing.COLOR_TEXT);
        canvas.drawText(snap.signalName + " time share", pad + 16 * density, rowTop + 30 * density, textPaint);
        float barLeft = pad + 16 * density;
        float barRight = width - pad - 16 * density;
        int total = 0;

        for (int band = 0; band < 5; band++) {
            total += snap.neighbourPcis[band];
        }

        // Clamping total to 1 avoids division by zero when all five counts are zero; every segment
        // then has width 0 and none is drawn.
        if (total < 1) total = 1;
        float cursor = barLeft;

        for (int band = 0; band < 5; band++) {
            // Each segment gets its count's share of the bar. For example, a 900-wide bar with
            // counts 50, 30, 20, 0, 0 gives widths 450, 270 and 180.
            float segWidth = (barRight - barLeft) * snap.neighbourPcis[band] / total;

            if (segWidth > 0) {
                cardPaint.setColor(ChartDrawing.SEVERITY_COLORS[band]);
                // Each segment's right end is cut by 2 density units to leave a gap. The cursor
                // still advances by the full width, so later segments stay on their share.
                cardRect.set(cursor, rowTop + 46 * density, cursor + segWidth - 2 * density, rowTop + 64 * density);
                canvas.drawRoundRect(cardRect, 6 * density, 6 * density, cardPaint);
            }

            cursor += segWidth;
        }

        String[] bandLabels = {"≥-80", "-90", "-100", "-110", "<-110"};
        // The labels sit in five equal slots, so their positions do not follow the segment widths.
        float slotWidth = (barRight - barLeft) / 5;
        textPaint.setTextAlign(Paint.Align.CENTER);

        for (int band = 0; band < 5; band++) {
            float labelX = barLeft + band * slotWidth + slotWidth / 2;
            textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            textPaint.setTextSize(14 * density);
            textPaint.setColor(ChartDrawing.COLOR_TEXT);
            // The raw band count is printed with a % sign and is not divided by total.
            canvas.drawText(snap.neighbourPcis[band] + "%", labelX, rowTop + 94 * density, textPaint);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(11 * density);
            textPaint.setColor(ChartDrawing.COLOR_MUTED);
            canvas.drawText(bandLabels[band], labelX, rowTop + 112 * density, textPaint);
        }

        // Alignment goes back to LEFT because drawStatCard and the later rows draw left-aligned
        // text with the same paint.
        textPaint.setTextAlign(Paint.Align.LEFT);
        rowTop += distHeight + gap;

        // Row 5: top serving cells + bands/CA/conflicts/no-service.
        List cells = snap.neighbours;
        // At least one row is reserved so the empty-list message has room, and at most three cells
        // are listed; onMeasure uses the same clamp.
        int shown = Math.max(1, Math.min(3, cells.size()));
        float cellsHeight = 60 * density + shown * 32 * density;
        float statsHeight = 56 * density;
        float midHeight = cellsHeight + statsHeight;
        ChartDrawing.drawFilledRoundRect(canvas, cardRect, pad, rowTop, width - pad, rowTop + midHeight, 20 * density, cardPaint, ChartDrawing.COLOR_SURFACE);
        ChartDrawing.drawStrokedRoundRect(canvas, cardRect, pad, rowTop, width - pad, rowTop + midHeight, 20 * density, cardPaint, ChartDrawing.COLOR_BORDER, 1.2f * density);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(15 * density);
        textPaint.setColor(ChartDrawing.COLOR_TEXT);
        canvas.drawText("Top serving cells", pad + 16 * density, rowTop + 30 * density, textPaint);

        int maxPercent = 1;
        kotlin.Pair first = (kotlin.Pair) kotlin.collections.CollectionsKt.firstOrNull(cells);
        // Bars are scaled so the first cell's bar fills the track; with first 60 and second 30,
        // the second bar fills half. A first value below 1 leaves the divisor at 1.
        if (first != null && ((Number) first.getSecond()).intValue() >= 1) maxPercent = ((Number) first.getSecond()).intValue();

        float rowY = rowTop + 56 * density;
        float nameX = pad + 16 * density;
        float barStart = nameX + 86 * density;
        float barEnd = barRight - 50 * density;

        for (kotlin.Pair cell : (List<kotlin.Pair>) kotlin.collections.CollectionsKt.take(cells, 3)) {
            textPaint.setTypeface(Typeface.MONOSPACE);
            textPaint.setTextSize(13 * density);
            textPaint.setColor(ChartDrawing.COLOR_TEXT);
            canvas.drawText((String) cell.getFirst(), nameX, rowY + 5 * density, textPaint);
            // The background track is drawn first, then the accent bar over it from the same
            // start.
            ChartDrawing.drawFilledRoundRect(canvas, cardRect, barStart, rowY - 5 * density, barEnd, rowY + 5 * density, 5 * density, cardPaint, ChartDrawing.COLOR_BACKGROUND);
            float barWidth = ((Number) cell.getSecond()).floatValue() * (barEnd - barStart) / maxPercent;
            ChartDrawing.drawFilledRoundRect(canvas, cardRect, barStart, rowY - 5 * density, barStart + barWidth, rowY + 5 * density, 5 * density, cardPaint, ChartDrawing.COLOR_ACCENT);
            textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(cell.getSecond() + "%", width - pad - 16 * density, rowY + 5 * density, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            rowY += 32 * density;
        }

        // With no cells, the single reserved row shows snap.noCellText instead.
        if (cells.isEmpty()) {
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setColor(ChartDrawing.COLOR_MUTED);
            canvas.drawText(snap.noCellText, pad + 16 * density, rowY + 5 * density, textPaint);
            rowY += 32 * density;
        }

        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setTextSize(12 * density);
        textPaint.setColor(ChartDrawing.COLOR_MUTED);
        // Carriers are joined through ValueFormatter.RSRP_OR_DASH. An empty list yields an empty
        // string, so the Bands line is skipped and its space stays blank.
        String bands = kotlin.collections.CollectionsKt.joinToString(snap.carriers, " · ", "", "", -1, "...", ValueFormatter.RSRP_OR_DASH);
        if (!bands.isEmpty()) canvas.drawText("Bands: " + bands, pad + 16 * density, rowY + 8 * density, textPaint);
        canvas.drawText("CA " + snap.bandwidth + "% · PCI conflicts " + snap.tac + " · No service " + snap.rank + "%", pad + 16 * density, rowY + 28 * density, textPaint);
        rowTop += midHeight + gap;

        // Row 6: note derived from the numbers, if there is one.
        String tip = buildNote(snap);
        // Drawn only when buildNote returns text. onMeasure adds 118 units in that case: the
        // 106-unit card plus a 12-unit gap.
        if (tip != null) {
            ChartDrawing.drawFilledRoundRect(canvas, cardRect, pad, rowTop, width - pad, rowTop + 106 * density, 20 * density, cardPaint, Color.argb(30, 139, 124, 255));
            ChartDrawing.drawStrokedRoundRect(canvas, cardRect, pad, rowTop, width - pad, rowTop + 106 * density, 20 * density, cardPaint, Color.rgb(90, 79, 208), 1.4f * density);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(15 * density);
            textPaint.setColor(Color.rgb(214, 208, 255));
            canvas.drawText("Note (from the numbers)", pad + 16 * density, rowTop + 28 * density, textPaint);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(13 * density);
            textPaint.setColor(Color.rgb(201, 195, 245));
            int row = 0;

            // ChartDrawing.wrapLines fits the note to the card's inner width, with 3 as its last
            // argument. Each returned line is drawn 19 units below the previous one.
            for (String line : (ArrayList<String>) ChartDrawing.wrapLines(tip, width - 2 * pad - 32 * density, textPaint, 3)) {
                canvas.drawText(line, pad + 16 * density, rowTop + 52 * density + row * 19 * density, textPaint);
                row++;
            }
        }
    }

    /**
     * Chooses one note in priority order: ping-pong events with at least two cells, naming cells 0
     * and 1; then a bottom-band count of 10 or more; then a positive cellId shown as outages;
     * otherwise null. For example, eventCount 0 and neighbourPcis[4] = 12 gives "12% of the time
     * below -110 dBm…".
     */
    public static String buildNote(CellSnapshot3 snap) {
        int poor = snap.neighbourPcis[4];

        if (snap.eventCount > 0 && snap.neighbours.size() >= 2) {
            return snap.eventCount + " ping-pong event(s); most used cells: " + ((kotlin.Pair) snap.neighbours.get(0)).getFirst()
                    + " and " + ((kotlin.Pair) snap.neighbours.get(1)).getFirst() + ". Worth checking the border between them (offset, hysteresis, time-to-trigger).";
        }

        if (poor >= 10) {
            return poor + "% of the time below -110 dBm: look at the weakest places on the map.";
        }

        return snap.cellId > 0 ? snap.cellId + " outage(s) during the trip." : null;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        CellSnapshot3 snap = trip;
        // The 610 fixed units are 14 top pad, three stat rows of 96 + 12, 132 + 12 for the bar
        // card, and 60 + 56 + 12 for the fixed parts of the cells card. On top come 32 per cell
        // row, 118 for a note and 16 at the bottom. For example, 2 cells and a note at density 3
        // give (610 + 64 + 118 + 16) × 3 = 2424 px.
        float height =
                (snap == null ? 140 * density : (610 + (Math.max(1, Math.min(3, snap.neighbours.size())) * 32) + (buildNote(snap) != null ? 118 : 0) + 16) * density);
        setMeasuredDimension(width, (int) height);
    }
}
