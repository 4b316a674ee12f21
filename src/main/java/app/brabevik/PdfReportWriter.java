/*
 * Lays out a multi-page PDF report on a PdfDocument by keeping a vertical cursor on the current
 * page and moving to a new page whenever the next item would cross the bottom margin. Every
 * drawing method reads the canvas through cv() and advances cursorY by the height it used, so
 * calls stack content top to bottom in call order. Text goes through drawTextBlock, either
 * directly or through the defaults in addParagraph$default, which wraps with StaticLayout and can
 * break between lines. Tables, finding cards, bar charts, a time-series chart and a route map each
 * reserve their block with ensureSpace before drawing. A page exists only after startPage or the
 * first ensureSpace, and the last page gets its footer and is closed only when finishPage is
 * called.
 */
package app.brabevik;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.location.Location;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

public final class PdfReportWriter {
    /**
     * Canvas of the page currently open; replaced on each startPage and left pointing at the last
     * page's canvas after finishPage.
     */
    public Canvas canvas;
    /**
     * Vertical position, in page points, where the next item is drawn; reset to the top margin on
     * each new page and advanced by every drawing method.
     */
    public float cursorY;
    public final PdfDocument document;
    public final float margin;
    /**
     * Open page, or null before the first page and after finishPage; ensureSpace treats null as a
     * request to start a page.
     */
    public PdfDocument.Page page;
    /**
     * Count of pages started so far; used as the PDF page number and printed in the footer.
     */
    public int pageNumber;
    public final String title;
    /**
     * Page size in PDF points; with the 36 pt margin the usable width is 595 - 72 = 523.
     */
    public final int pageWidth = 595;
    public final int pageHeight = 842;
    public final int colorText = Color.rgb(33, 37, 41);
    public final int colorAccent = Color.rgb(25, 118, 210);
    public final int colorMuted = Color.rgb(110, 118, 125);

    public PdfReportWriter(String title) {
        this.title = title;
        this.document = new PdfDocument();
        this.margin = 36.0f;
    }

    /**
     * Shorthand used by all drawing code; returns the canvas of the current page, which exists
     * only once a page has been started.
     */
    public final Canvas cv() {
        return this.canvas;
    }

    public final float getContentWidth() {
        return this.pageWidth - (2 * this.margin);
    }

    public final int getMutedColor() {
        return this.colorMuted;
    }

    /**
     * Closes any open page first, since PdfDocument allows only one page in progress, then opens
     * the next numbered page and puts the cursor back at the top margin.
     */
    public final void startPage() {
        finishPage();
        this.pageNumber++;
        PdfDocument pdfDocument = this.document;
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(this.pageWidth, this.pageHeight, this.pageNumber).create();
        PdfDocument.Page newPage = pdfDocument.startPage(pageInfo);
        this.page = newPage;
        Canvas pageCanvas = newPage.getCanvas();
        this.canvas = pageCanvas;
        this.cursorY = this.margin;
    }

    /**
     * Draws the footer on the open page and hands the page to the document; with no open page it
     * does nothing, so a second call has no effect.
     */
    public final void finishPage() {
        PdfDocument.Page page = this.page;
        if (page == null) {
            return;
        }
        TextPaint textPaint = new TextPaint(1);
        textPaint.setColor(this.colorMuted);
        textPaint.setTextSize(8.0f);
        // Footer baseline at 842 - 18 = 824, below the 806 limit that ensureSpace keeps content
        // above.
        cv().drawText("BrabeVik report  -  " + this.title + "  -  page " + this.pageNumber, this.margin, this.pageHeight - 18.0f, textPaint);
        // Right-aligned by measuring the string and starting it that many points to the left of
        // the right margin.
        cv().drawText("BrabeVik by JOHN SAMPLE  ·  © 2026 JOHN SAMPLE. All rights reserved.", (this.pageWidth - this.margin) - textPaint.measureText("BrabeVik by JOHN SAMPLE  ·  © 2026 JOHN SAMPLE. All rights reserved."), this.pageHeight - 18.0f, textPaint);
        this.document.finishPage(page);
        // Clearing page marks that no page is open, which makes the next ensureSpace start a new
        // one.
        this.page = null;
    }

    /**
     * Starts a new page when none is open or when the block would pass pageHeight - margin = 806.
     * For example, cursorY 790 with needed 20 gives 810, so a page break happens and cursorY
     * becomes 36. A block taller than the usable 770 pt still starts a fresh page and then runs
     * past the limit.
     */
    public final void ensureSpace(float needed) {
        if (this.page == null || this.cursorY + needed > this.pageHeight - this.margin) {
            startPage();
        }
    }

    /**
     * Wraps s to the content width minus indent, draws it line by line from cursorY, then adds
     * spaceAfter; an empty string only adds spaceAfter and needs no open page.
     */
    public final void drawTextBlock(String s, float textSize, boolean bold, int color, float indent, float spaceAfter) {
        if (s.length() == 0) {
            this.cursorY += spaceAfter;
            return;
        }
        TextPaint textPaint = new TextPaint(1);
        textPaint.setTextSize(textSize);
        textPaint.setColor(color);
        textPaint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // For example, indent 8 gives a wrap width of 523 - 8 = 515.
        int width = (int) (getContentWidth() - indent);
        // 1.12 is a line-spacing multiplier; the text direction comes from the first strong
        // character and is left-to-right when there is none.
        StaticLayout layout = StaticLayout.Builder.obtain(s, 0, s.length(), textPaint, width).setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(0.0f, 1.12f).setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR).build();
        int lineCount = layout.getLineCount();
        // Lines are drawn one at a time so a paragraph can continue on the next page.
        for (int i = 0; i < lineCount; i++) {
            int lineTop = layout.getLineTop(i);
            int lineBottom = layout.getLineBottom(i);
            float lineHeight = lineBottom - lineTop;
            // Checked per line, so only the line that would cross the bottom moves to the next
            // page.
            ensureSpace(lineHeight);
            cv().save();
            // Shifting by -lineTop places line i's top exactly at cursorY even though the whole
            // layout is drawn.
            cv().translate(this.margin + indent, this.cursorY - lineTop);
            // The clip limits the full-layout draw below to this one line's band, so the other
            // lines do not appear here.
            cv().clipRect(0.0f, lineTop, width, lineBottom);
            layout.draw(cv());
            cv().restore();
            this.cursorY += lineHeight;
        }
        this.cursorY += spaceAfter;
    }

    // Each set bit in mask selects the default value of the matching parameter.
    public static void addParagraph$default(PdfReportWriter writer, String text, float textSize, boolean bold, int color, float indent, float spaceAfter, int mask) {
        // Bit 2 gives text size 10, bit 4 not bold, bit 8 colorText, bit 16 indent 0 and bit 32
        // spaceAfter 3. For example, mask 62 = 2+4+8+16+32 takes all five defaults, while mask 4
        // keeps every passed value except bold.
        writer.drawTextBlock(text, (mask & 2) != 0 ? 10.0f : textSize, (mask & 4) != 0 ? false : bold, (mask & 8) != 0 ? writer.colorText : color, (mask & 16) != 0 ? 0.0f : indent, (mask & 32) != 0 ? 3.0f : spaceAfter);
    }

    /**
     * Reserves 40 pt, then draws an 8 pt gap, a 4 by 16 pt accent bar at the left margin and a
     * bold 13 pt title beside it; the cursor ends 32 pt below where it started.
     */
    public final void drawSectionHeader(String s) {
        ensureSpace(40.0f);
        this.cursorY += 8.0f;
        Canvas canvas = cv();
        float top = this.cursorY;
        float left = this.margin;
        Paint paint = new Paint();
        paint.setColor(this.colorAccent);
        canvas.drawRect(left, top, left + 4.0f, top + 16.0f, paint);
        TextPaint textPaint = new TextPaint(1);
        textPaint.setTextSize(13.0f);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(this.colorText);
        cv().drawText(s, this.margin + 10.0f, this.cursorY + 13.0f, textPaint);
        this.cursorY += 24.0f;
    }

    /**
     * Renders a small Markdown subset line by line: lines starting with '#' become accent
     * headings, lines starting with '- ' or '* ' become indented bullets, and other lines become
     * plain 10 pt paragraphs; bold and code marks are stripped rather than styled.
     */
    public final void addMarkdown(String txt) {
        // Splits on CRLF, LF or CR; the -1 limit keeps trailing empty strings, so each trailing
        // newline still adds a 3 pt gap.
        Iterator<String> it = Arrays.asList(txt.split("\r\n|\n|\r", -1)).iterator();
        while (it.hasNext()) {
            String trimmed = it.next().trim();
            // Stays empty if the line holds only '#' and spaces, such as '##'; the heading then
            // draws nothing and only adds its 2 pt spacing.
            CharSequence heading = "";
            // Removes '**' and '`' anywhere in the line, not only at its ends.
            String line = trimmed.replace("**", "").replace("`", "");
            if (line.length() == 0) {
                // Blank lines add a small gap without checking page space.
                this.cursorY += 3.0f;
            } else {
                if (line.startsWith("#")) {
                    // Skip the leading '#' and ' ' characters of a heading.
                    char[] prefixChars = {'#', ' '};
                    int length = line.length();
                    for (int i = 0; i < length; i++) {
                        char ch = line.charAt(i);
                        int match = -1;
                        for (int k = 0; k < 2; k++) {
                            if (ch == prefixChars[k]) {
                                match = k;
                                break;
                            }
                        }
                        if (match < 0) {
                            heading = line.subSequence(i, line.length());
                            break;
                        }
                    }
                    // Mask 16 defaults only the indent to 0, giving 11 pt bold accent text with 2
                    // pt after.
                    addParagraph$default(this, heading.toString(), 11.0f, true, this.colorAccent, 0.0f, 2.0f, 16);
                } else if (line.startsWith("- ") || line.startsWith("* ")) {
                    String substring = line.substring(2);
                    // Mask 46 keeps the 8 pt indent and defaults the rest to 10 pt plain colorText
                    // with 3 pt after; for example, '* item' becomes '• item'.
                    addParagraph$default(this, "• ".concat(substring), 0.0f, false, 0, 8.0f, 0.0f, 46);
                } else {
                    addParagraph$default(this, line, 0.0f, false, 0, 0.0f, 0.0f, 62);
                }
            }
        }
    }

    /**
     * Draws a bold header row and then each data row, all as wide as the sum of colWidths; the
     * header appears once, at the start, and a 5 pt gap follows the table.
     */
    public final void drawTable(List<String> headers, List<? extends List<String>> rows, List<Float> colWidths) {
        TextPaint textPaint = new TextPaint(1);
        textPaint.setTextSize(8.5f);
        textPaint.setColor(this.colorText);
        TextPaint boldPaint = new TextPaint(textPaint);
        boldPaint.setTypeface(Typeface.DEFAULT_BOLD);
        float totalWidth = 0.0f;
        Iterator<Float> it = colWidths.iterator();
        while (it.hasNext()) {
            totalWidth += it.next().floatValue();
        }
        drawWrappedRow(boldPaint, textPaint, colWidths, this, totalWidth, headers, true);
        for (List<String> row : rows) {
            drawWrappedRow(boldPaint, textPaint, colWidths, this, totalWidth, row, false);
        }
        this.cursorY += 5.0f;
    }

    /**
     * Lays out every cell first so the row height is known before checking page space; a row moves
     * to the next page whole and is never split.
     */
    public static final void drawWrappedRow(TextPaint headerPaint, TextPaint cellPaint, List<Float> colWidths, PdfReportWriter writer, float totalWidth, List<String> cells, boolean header) {
        TextPaint rowPaint = header ? headerPaint : cellPaint;
        ArrayList<StaticLayout> layouts = new ArrayList<>(colWidths.size());
        int index = 0;
        for (Float colWidth : colWidths) {
            float columnWidth = colWidth.floatValue();
            // Missing cells in a short row print as empty; cells beyond the number of columns are
            // ignored.
            String text = (index >= 0 && index <= cells.size() - 1) ? cells.get(index) : "";
            // A 3 pt padding on each side leaves columnWidth - 6 for text, with a minimum of 8 pt;
            // text past three lines ends with an ellipsis.
            layouts.add(StaticLayout.Builder.obtain(text, 0, text.length(), rowPaint, Math.max(8, (int) (columnWidth - 6.0f))).setMaxLines(3).setEllipsize(TextUtils.TruncateAt.END).build());
            index++;
        }
        Iterator<StaticLayout> it = layouts.iterator();
        // Height of the tallest cell layout; it stays null only when there are no columns.
        Integer maxHeight = it.hasNext() ? Integer.valueOf(it.next().getHeight()) : null;
        while (it.hasNext()) {
            Integer height = Integer.valueOf(it.next().getHeight());
            if (maxHeight.compareTo(height) < 0) {
                maxHeight = height;
            }
        }
        // At least 15 pt; for example, a tallest cell of 22 pt gives a 27 pt row.
        float rowHeight = Math.max(15.0f, (maxHeight != null ? maxHeight.intValue() : 0) + 5.0f);
        writer.ensureSpace(rowHeight);
        Canvas canvas = writer.cv();
        float top = writer.cursorY;
        float left = writer.margin;
        Paint paint = new Paint();
        // -1 is opaque white in Android color ints, so data rows get a white fill and the header a
        // pale blue one.
        paint.setColor(header ? Color.rgb(227, 236, 248) : -1);
        canvas.drawRect(left, top, left + totalWidth, top + rowHeight, paint);
        float x = left;
        int column = 0;
        for (Float colWidth : colWidths) {
            float columnWidth = colWidth.floatValue();
            writer.cv().save();
            // Text is inset 3 pt from the column's left edge and 2 pt from the row top.
            writer.cv().translate(x + 3.0f, writer.cursorY + 2.0f);
            layouts.get(column).draw(writer.cv());
            writer.cv().restore();
            x += columnWidth;
            column++;
        }
        Canvas lineCanvas = writer.cv();
        float bottom = writer.cursorY + rowHeight;
        float lineLeft = writer.margin;
        Paint linePaint = new Paint();
        linePaint.setColor(Color.rgb(215, 220, 225));
        linePaint.setStrokeWidth(0.6f);
        // Thin separator along the row's bottom edge across the full table width.
        lineCanvas.drawLine(lineLeft, bottom, lineLeft + totalWidth, bottom, linePaint);
        writer.cursorY += rowHeight;
    }

    /**
     * Draws one finding as a colored severity badge with a numbered bold title, then the finding
     * text, an optional evidence list and the recommended action, all indented under the badge.
     */
    public final void drawFinding(int index, Recommendation it) {
        Level level = it.source;
        int badgeColor;
        // Severity follows enum order: ordinal 0 is HIGH in red, 1 is MEDIUM in orange, and any
        // later value is LOW in the muted gray.
        switch (level.ordinal()) {
            case 0:
                badgeColor = Color.rgb(198, 40, 40);
                break;
            case 1:
                badgeColor = Color.rgb(230, 145, 20);
                break;
            default:
                badgeColor = this.colorMuted;
                break;
        }
        String str;
        switch (level.ordinal()) {
            case 0:
                str = "HIGH";
                break;
            case 1:
                str = "MEDIUM";
                break;
            default:
                str = "LOW";
                break;
        }
        // Reserves room for the badge line only; the text blocks below check space line by line
        // and may continue on the next page.
        ensureSpace(26.0f);
        Canvas canvas = cv();
        float top = this.cursorY;
        float left = this.margin;
        Paint paint = new Paint();
        paint.setColor(badgeColor);
        canvas.drawRect(left, top, left + 54.0f, top + 16.0f, paint);
        TextPaint textPaint = new TextPaint(1);
        textPaint.setTextSize(8.0f);
        textPaint.setColor(-1);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Centered in the 54 pt badge at its midpoint, margin + 27.
        cv().drawText(str, this.margin + 27.0f, this.cursorY + 11.0f, textPaint);
        TextPaint titlePaint = new TextPaint(1);
        titlePaint.setTextSize(10.5f);
        titlePaint.setColor(this.colorText);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        cv().drawText(index + ". " + it.title, this.margin + 60.0f, this.cursorY + 11.5f, titlePaint);
        this.cursorY += 20.0f;
        // Mask 4 defaults only bold to false, giving 9 pt colorText indented 8 with 2 pt after.
        addParagraph$default(this, it.finding, 9.0f, false, this.colorText, 8.0f, 2.0f, 4);
        List<String> evidence = it.evidence;
        if (!evidence.isEmpty()) {
            drawTextBlock("Evidence:", 8.5f, true, this.colorAccent, 8.0f, 1.0f);
            for (String item : evidence) {
                // Evidence bullets are 8 pt muted text, indented 14 so they sit inside the
                // 'Evidence:' label.
                addParagraph$default(this, ViewUtilsKt.concatTwo("• ", item), 8.0f, false, this.colorMuted, 14.0f, 1.0f, 4);
            }
        }
        // The 10 pt spaceAfter separates this finding from the next.
        drawTextBlock("Recommended action: " + it.action, 9.0f, true, Color.rgb(27, 94, 32), 8.0f, 10.0f);
    }

    /**
     * Draws five horizontal bars, one per RSRP bucket, each with its label, a bar colored like
     * that bucket and the share as a percentage; the block uses 5 x 16 + 6 = 86 pt of the 90
     * reserved.
     */
    public final void drawQualityDistribution(DriveTestReport d) {
        List<String> labels = Arrays.asList(">= -80 dBm (excellent)", "-80 .. -90 (good)", "-90 .. -100 (fair)", "-100 .. -110 (weak)", "< -110 (very weak)");
        // One sample value inside each bucket, passed to rsrpColor to pick that bar's color.
        List<Integer> sampleRsrp = Arrays.asList(-70, -85, -95, -105, -120);
        ensureSpace(90.0f);
        TextPaint textPaint = new TextPaint(1);
        textPaint.setTextSize(8.5f);
        textPaint.setColor(this.colorText);
        // Bar-area width of 523 - 170 = 353 pt, reached by a 100% share.
        float width = getContentWidth() - 170.0f;
        for (int i = 0; i < 5; i++) {
            double share = d.rsrpBucketShare(i);
            textPaint.setColor(this.colorText);
            cv().drawText(labels.get(i), this.margin, this.cursorY + 10.0f, textPaint);
            Canvas canvas = cv();
            float barLeft = this.margin + 120.0f;
            float top = this.cursorY;
            // share is read as a percentage; for example, 25.0 gives a bar 0.25 x 353 = 88.25 pt
            // long.
            float barLength = ((float) (share / 100.0d)) * width;
            Paint paint = new Paint();
            paint.setColor(CellAnalysis2.rsrpColor(sampleRsrp.get(i).intValue()));
            canvas.drawRect(barLeft, top + 2.0f, barLeft + barLength, top + 12.0f, paint);
            // The label starts 6 pt past the bar's end, so it moves with the bar length.
            cv().drawText(String.format(Locale.US, "%.1f%%", Arrays.copyOf(new Object[]{Double.valueOf(share)}, 1)), this.margin + 126.0f + barLength, this.cursorY + 10.0f, textPaint);
            this.cursorY += 16.0f;
        }
        this.cursorY += 6.0f;
    }

    /**
     * Plots two series from the readings over time in one plot 154 pt tall, with a shaded band
     * below -110 dBm, gridlines, axis labels, a legend and start, middle and end times; with fewer
     * than two readings it draws nothing and takes no space.
     */
    public final void drawRsrpChart(DriveTestReport d) {
        List<CellSnapshot2> list = d.readings;
        if (list.size() < 2) {
            return;
        }
        ensureSpace(194.0f);
        float left = this.margin;
        // 30 pt on each side is left for the left and right axis labels.
        float plotLeft = 30.0f + left;
        float plotRight = (getContentWidth() + left) - 30.0f;
        float plotTop = this.cursorY + 16.0f;
        float plotBottom = this.cursorY + 170.0f;
        // Keep roughly 300 points per series at most.
        int step = Math.max(1, list.size() / 300);
        ArrayList<CellSnapshot2> sampled = new ArrayList<>();
        int i = 0;
        for (CellSnapshot2 snapshot : list) {
            // For example, 1000 readings give step 3 and keep indexes 0, 3, 6 ... 999, which is
            // 334 points.
            if (i % step == 0) {
                sampled.add(snapshot);
            }
            i++;
        }
        // The time axis spans the full list, not just the sampled points, so the first and last
        // readings set its ends.
        long startTime = list.get(0).timestamp;
        long endTime = list.get(list.size() - 1).timestamp;
        if (endTime <= startTime) {
            // Forces a non-zero span so the x mapping in drawLineSeries never divides by zero.
            endTime = startTime + 1;
        }
        Paint paint = new Paint();
        paint.setColor(Color.rgb(225, 228, 232));
        paint.setStrokeWidth(0.6f);
        TextPaint textPaint = new TextPaint(1);
        textPaint.setTextSize(7.5f);
        textPaint.setColor(this.colorMuted);
        Canvas canvas = cv();
        // -110 maps 30% of the way up from the bottom, so the band covers the lowest 30% of the
        // plot.
        float weakTop = rsrpToY(plotBottom, plotTop, -110);
        Paint paint2 = new Paint();
        paint2.setColor(Color.argb(35, 255, 0, 0));
        canvas.drawRect(plotLeft, weakTop, plotRight, plotBottom, paint2);
        for (Number number : Arrays.asList(-50, -70, -90, -110, -130)) {
            int rsrp = number.intValue();
            cv().drawLine(plotLeft, rsrpToY(plotBottom, plotTop, rsrp), plotRight, rsrpToY(plotBottom, plotTop, rsrp), paint);
            cv().drawText(String.valueOf(rsrp), left, rsrpToY(plotBottom, plotTop, rsrp) + 3.0f, textPaint);
        }
        for (Number number : Arrays.asList(30, 10, -10)) {
            int sinr = number.intValue();
            // Right-axis labels map -10..30 dB linearly from bottom to top; for example, 10 lands
            // halfway.
            cv().drawText(String.valueOf(sinr), 4.0f + plotRight, plotBottom - (plotBottom - plotTop) * ((Math.max(-10, Math.min(30, sinr)) + 10) / 40.0f) + 3.0f, textPaint);
        }
        Paint paint3 = new Paint(1);
        paint3.setColor(Color.rgb(25, 118, 210));
        paint3.setStyle(Paint.Style.STROKE);
        paint3.setStrokeWidth(1.2f);
        Paint paint4 = new Paint(1);
        paint4.setColor(Color.rgb(46, 125, 50));
        paint4.setStyle(Paint.Style.STROKE);
        paint4.setStrokeWidth(1.2f);
        // Both series use the same sampled readings, each read through a different value extractor
        // and y mapper.
        drawLineSeries(sampled, this, plotLeft, plotRight, startTime, endTime, paint3, ValueFormatter.CHANNEL_TUPLE_A, new ValueMapper(plotBottom, plotTop, 0));
        drawLineSeries(sampled, this, plotLeft, plotRight, startTime, endTime, paint4, ValueFormatter.CHANNEL_TUPLE_B, new ValueMapper(plotBottom, plotTop, 1));
        TextPaint legendPaint = new TextPaint(1);
        legendPaint.setTextSize(8.5f);
        legendPaint.setColor(paint3.getColor());
        // The legend sits above the plot, which starts 16 pt below the cursor.
        cv().drawText("RSRP (dBm, left axis)", plotLeft, this.cursorY + 10.0f, legendPaint);
        legendPaint.setColor(paint4.getColor());
        cv().drawText("SINR (dB, right axis)", plotLeft + 120.0f, this.cursorY + 10.0f, legendPaint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Timestamps are passed to Date as milliseconds and shown as wall-clock times in the
        // default time zone.
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        float labelY = plotBottom + 10.0f;
        cv().drawText(timeFormat.format(new Date(startTime)), plotLeft, labelY, textPaint);
        cv().drawText(timeFormat.format(new Date((startTime + endTime) / 2)), (plotLeft + plotRight) / 2, labelY, textPaint);
        cv().drawText(timeFormat.format(new Date(endTime)), plotRight, labelY, textPaint);
        // 188 pt covers the plot bottom at +170 and the time labels at +180.
        this.cursorY += 188.0f;
    }

    /**
     * Builds one Path across the points, mapping time linearly to x between left and right and
     * each value through toY, then strokes it once.
     */
    public static final void drawLineSeries(ArrayList<CellSnapshot2> points, PdfReportWriter writer, float left, float right, long startTime, long endTime, Paint paint, Function1 valueOf, Function1 toY) {
        Path path = new Path();
        Iterator<CellSnapshot2> it = points.iterator();
        boolean started = false;
        while (it.hasNext()) {
            CellSnapshot2 next = it.next();
            int value = ((Number) valueOf.invoke(next)).intValue();
            if (value == Integer.MAX_VALUE) {
                // Missing value: the next point starts a new segment.
                started = false;
                continue;
            }
            // For example, a point halfway between startTime and endTime lands halfway between
            // left and right.
            float x = left + ((right - left) * ((float) (next.timestamp - startTime)) / ((float) (endTime - startTime)));
            float y = ((Number) toY.invoke(Integer.valueOf(value))).floatValue();
            if (started) {
                path.lineTo(x, y);
            } else {
                path.moveTo(x, y);
                started = true;
            }
        }
        writer.cv().drawPath(path, paint);
    }

    // Maps an RSRP value, clamped to -140..-40 dBm, onto the chart's vertical range.
    public static final float rsrpToY(float bottom, float top, int rsrp) {
        // For example, -40 maps to top, -140 to bottom and -90 halfway; values outside the range
        // sit on the nearest edge.
        return bottom - (bottom - top) * ((Math.max(-140, Math.min(-40, rsrp)) + 140) / 100.0f);
    }

    /**
     * Draws a 270 pt map box with the GPS track colored by signal, the legacy track, event
     * symbols, lettered markers, start and end marks and a caption; with fewer than two located
     * readings it prints a note instead.
     */
    public final void drawRouteMap(DriveTestReport d) {
        ArrayList<CellSnapshot2> located = new ArrayList<>();
        for (CellSnapshot2 snapshot : d.readings) {
            if (snapshot.lat != null && snapshot.lon != null) {
                located.add(snapshot);
            }
        }
        if (located.size() < 2) {
            addParagraph$default(this, "Route plot: this recording has no usable GPS track.", 0.0f, false, this.colorMuted, 0.0f, 0.0f, 54);
            return;
        }
        ensureSpace(310.0f);
        float boxWidth = getContentWidth();
        // Legacy samples widen the bounding box but are not needed for the map to be drawn.
        ArrayList<LegacySample> legacyLocated = new ArrayList<>();
        for (LegacySample sample : d.legacySamples) {
            if (sample.lat != null && sample.lon != null) {
                legacyLocated.add(sample);
            }
        }
        ArrayList<Double> lats = new ArrayList<>(located.size() + legacyLocated.size());
        for (CellSnapshot2 snapshot : located) {
            lats.add(snapshot.lat);
        }
        for (LegacySample sample : legacyLocated) {
            lats.add(sample.lat);
        }
        ArrayList<Double> lons = new ArrayList<>(located.size() + legacyLocated.size());
        for (CellSnapshot2 snapshot : located) {
            lons.add(snapshot.lon);
        }
        for (LegacySample sample : legacyLocated) {
            lons.add(sample.lon);
        }
        double minLat = Collections.min(lats);
        double maxLat = Collections.max(lats);
        double minLon = Collections.min(lons);
        double maxLon = Collections.max(lons);
        // The cosine of the mid-latitude shrinks longitude spans so east-west and north-south
        // distances share one scale.
        double cos = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        // Spans are floored at a tiny value so a track with a single distinct position does not
        // divide by zero.
        double spanX = Math.max((maxLon - minLon) * cos, 1e-07);
        double spanY = Math.max(maxLat - minLat, 1e-07);
        // Never zoom in closer than about 100 m per axis.
        double fitX = Math.max(spanX, 0.0008983111749910168);
        double fitY = Math.max(spanY, 0.0008983111749910168);
        double boxW = boxWidth;
        double boxH = 270.0f;
        // A uniform scale in points per degree that fits the larger fitted span into the box less
        // 30 pt of padding, 15 on each side.
        double scale = Math.min((boxW - 30.0) / fitX, (boxH - 30.0) / fitY);
        float left = this.margin;
        // Centers the actual spanned area, not the fitted one, so a small track sits in the middle
        // of the box.
        double originX = (boxW - spanX * scale) / 2 + left;
        double originY = (boxH - spanY * scale) / 2 + this.cursorY;
        Canvas canvas = cv();
        float top = this.cursorY;
        Paint background = new Paint();
        background.setColor(Color.rgb(247, 249, 251));
        canvas.drawRect(left, top, left + boxWidth, top + 270.0f, background);
        Paint border = new Paint();
        border.setColor(Color.rgb(205, 210, 216));
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(0.8f);
        cv().drawRect(left, top, left + boxWidth, top + 270.0f, border);
        double pxPerLon = cos * scale;
        float right = left + boxWidth;
        RectF box = new RectF(left, top, right, top + 270.0f);
        // Longitude and latitude at the box edges come from inverting the x and y mappings; the
        // call's result picks the map-source sentence of the caption.
        boolean tilesDrawn = MapTiles.drawBackground(cv(), box, (left - originX) / pxPerLon + minLon, (right - originX) / pxPerLon + minLon, maxLat - (270.0f + top - originY) / scale, maxLat - (top - originY) / scale, new LinearMapFunction(originX, minLon, cos, scale, 1), new ScaleFunction(originY, maxLat, scale, 1));
        Paint trackPaint = new Paint(1);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(3.0f);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        float[] distance = new float[1];
        int size = located.size();
        // Each segment takes the color of its later point's RSRP.
        for (int i = 1; i < size; i++) {
            CellSnapshot2 prev = located.get(i - 1);
            CellSnapshot2 cur = located.get(i);
            Location.distanceBetween(prev.lat, prev.lon, cur.lat, cur.lon, distance);
            // Jumps of more than 300 m are gaps in the track and are not joined.
            if (!(distance[0] > 300.0f)) {
                trackPaint.setColor(CellAnalysis2.rsrpColor(cur.rsrp));
                cv().drawLine(timeToX(originX, minLon, cos, scale, prev.lon), valueToY(originY, maxLat, scale, prev.lat), timeToX(originX, minLon, cos, scale, cur.lon), valueToY(originY, maxLat, scale, cur.lat), trackPaint);
            }
        }
        Paint legacyPaint = new Paint(1);
        legacyPaint.setColor(Color.rgb(130, 70, 200));
        legacyPaint.setStyle(Paint.Style.STROKE);
        legacyPaint.setStrokeWidth(3.0f);
        legacyPaint.setStrokeCap(Paint.Cap.ROUND);
        int legacySize = legacyLocated.size();
        for (int i = 1; i < legacySize; i++) {
            LegacySample prev = legacyLocated.get(i - 1);
            LegacySample cur = legacyLocated.get(i);
            // Legacy points are joined only when at most 5000 timestamp units apart and no more
            // than 300 m apart.
            if (cur.timestamp - prev.timestamp <= 5000L) {
                Location.distanceBetween(prev.lat, prev.lon, cur.lat, cur.lon, distance);
                if (!(distance[0] > 300.0f)) {
                    cv().drawLine(timeToX(originX, minLon, cos, scale, prev.lon), valueToY(originY, maxLat, scale, prev.lat), timeToX(originX, minLon, cos, scale, cur.lon), valueToY(originY, maxLat, scale, cur.lat), legacyPaint);
                }
            }
        }
        Paint changePaint = new Paint(1);
        changePaint.setColor(Color.rgb(200, 0, 0));
        changePaint.setStyle(Paint.Style.STROKE);
        changePaint.setStrokeWidth(1.5f);
        List<CellChange> cellChanges = d.cellChanges;
        // At most 400 cell-change rings, 200 ping-pong triangles and 250 lettered markers are
        // drawn; fallback and outage symbols are not capped.
        for (CellChange change : cellChanges.subList(0, Math.min(400, cellChanges.size()))) {
            Double lat = change.lat;
            if (lat != null) {
                Double lon = change.lon;
                if (lon != null) {
                    cv().drawCircle(timeToX(originX, minLon, cos, scale, lon), valueToY(originY, maxLat, scale, lat), 4.0f, changePaint);
                }
            }
        }
        Paint pingPongPaint = new Paint(1);
        pingPongPaint.setColor(Color.rgb(255, 120, 0));
        pingPongPaint.setStyle(Paint.Style.FILL);
        List<Measurement2> pingPongs = d.pingPongs;
        for (Measurement2 event : pingPongs.subList(0, Math.min(200, pingPongs.size()))) {
            Double lat = event.rsrp;
            if (lat != null) {
                Double lon = event.rsrq;
                if (lon != null) {
                    float x = timeToX(originX, minLon, cos, scale, lon);
                    float y = valueToY(originY, maxLat, scale, lat);
                    Path path = new Path();
                    path.moveTo(x, y - 6.0f);
                    float baseY = y + 4.0f;
                    path.lineTo(x - 5.0f, baseY);
                    path.lineTo(x + 5.0f, baseY);
                    path.close();
                    cv().drawPath(path, pingPongPaint);
                }
            }
        }
        Paint lteExitPaint = new Paint(1);
        lteExitPaint.setColor(Color.rgb(130, 70, 200));
        lteExitPaint.setStyle(Paint.Style.FILL);
        for (FallbackEvent exit : (List<FallbackEvent>) d.fallbacks) {
            Double lat = exit.lat;
            if (lat != null) {
                Double lon = exit.lon;
                if (lon != null) {
                    float x = timeToX(originX, minLon, cos, scale, lon);
                    float y = valueToY(originY, maxLat, scale, lat);
                    Path path = new Path();
                    path.moveTo(x, y - 6.0f);
                    path.lineTo(x + 6.0f, y);
                    path.lineTo(x, y + 6.0f);
                    path.lineTo(x - 6.0f, y);
                    path.close();
                    cv().drawPath(path, lteExitPaint);
                }
            }
        }
        // Handover markers and PCI-audit conflicts share one list and one drawing style, so the
        // first 250 of the combined list are shown, handover markers first.
        MarkerSet markerSet = HandoverMarkers.analyze(d);
        List<MapMarker> conflicts = Collections.emptyList();
        try {
            conflicts = CellAnalysis2.auditPci(d, conflicts, false).markers;
        } catch (Exception ignored) {
            // Without an audit result no conflict markers are drawn.
        }
        ArrayList<MapMarker> allMarkers = new ArrayList<>(markerSet.markers.size() + conflicts.size());
        allMarkers.addAll(markerSet.markers);
        allMarkers.addAll(conflicts);
        Paint markerFill = new Paint(1);
        markerFill.setStyle(Paint.Style.FILL);
        Paint markerOutline = new Paint(1);
        markerOutline.setStyle(Paint.Style.STROKE);
        markerOutline.setStrokeWidth(0.8f);
        markerOutline.setColor(-1);
        TextPaint markerText = new TextPaint(1);
        markerText.setTextSize(7.0f);
        markerText.setTypeface(Typeface.DEFAULT_BOLD);
        markerText.setTextAlign(Paint.Align.CENTER);
        for (MapMarker marker : allMarkers.subList(0, Math.min(250, allMarkers.size()))) {
            float x = timeToX(originX, minLon, cos, scale, marker.lon);
            float y = valueToY(originY, maxLat, scale, marker.lat);
            int kind = marker.kind;
            // kind indexes both the color and the label table, so it must lie within both.
            markerFill.setColor(HandoverMarkers.COLORS[kind]);
            cv().drawCircle(x, y, 5.5f, markerFill);
            cv().drawCircle(x, y, 5.5f, markerOutline);
            // -16777216 is opaque black: kind 3 gets black letters and every other kind gets
            // white.
            markerText.setColor(kind == 3 ? -16777216 : -1);
            cv().drawText(HandoverMarkers.LABELS[kind], x, y + 2.5f, markerText);
        }
        Paint lossPaint = new Paint(1);
        lossPaint.setColor(-16777216);
        lossPaint.setStrokeWidth(2.0f);
        for (Outage loss : (List<Outage>) d.outages) {
            Double lat = loss.lat;
            if (lat != null) {
                Double lon = loss.lon;
                if (lon != null) {
                    float x = timeToX(originX, minLon, cos, scale, lon);
                    float y = valueToY(originY, maxLat, scale, lat);
                    Canvas lossCanvas = cv();
                    float upper = y - 5.0f;
                    float lower = y + 5.0f;
                    float crossLeft = x - 5.0f;
                    float crossRight = x + 5.0f;
                    lossCanvas.drawLine(crossLeft, upper, crossRight, lower, lossPaint);
                    cv().drawLine(crossLeft, lower, crossRight, upper, lossPaint);
                }
            }
        }
        // Start and end marks are drawn last, so they stay on top of all other symbols.
        CellSnapshot2 first = located.get(0);
        CellSnapshot2 last = located.get(located.size() - 1);
        Paint startPaint = new Paint(1);
        startPaint.setColor(Color.rgb(0, 150, 60));
        cv().drawCircle(timeToX(originX, minLon, cos, scale, first.lon), valueToY(originY, maxLat, scale, first.lat), 5.0f, startPaint);
        Paint endPaint = new Paint(1);
        endPaint.setColor(Color.rgb(200, 0, 0));
        cv().drawRect(timeToX(originX, minLon, cos, scale, last.lon) - 5.0f, valueToY(originY, maxLat, scale, last.lat) - 5.0f, timeToX(originX, minLon, cos, scale, last.lon) + 5.0f, valueToY(originY, maxLat, scale, last.lat) + 5.0f, endPaint);
        // The 270 pt box plus a 6 pt gap before the caption.
        this.cursorY += 276.0f;
        // Mask 52 keeps the muted color and 8 pt size and defaults bold, indent and spaceAfter,
        // which becomes 3 pt.
        addParagraph$default(this, "Track colored by RSRP (green >= -80, light green >= -90, yellow >= -100, orange >= -110, red < -110). Green dot = start, red square = end, red ring = cell change, orange triangle = ping-pong, black X = loss of service, lettered discs: 3 = mod-3 interference, L = late A3 handover, E = too early, P = ping-pong, W = wrong cell, M = handover between PCIs with equal mod 3, C = PCI audit conflict (same carrier, shared PCI group); purple line / diamond = on 3G/2G (diamond = where LTE was left)."
                .concat(tilesDrawn ? " Street map: © OpenStreetMap contributors." : " No map background (no map tiles available)."), 8.0f, false, this.colorMuted, 0.0f, 0.0f, 52);
    }

    /**
     * Maps longitude to page x as (lon - minLon) x cos x scale + originX, so minLon lands at
     * originX.
     */
    public static final float timeToX(double originX, double minLon, double cos, double scale, double lon) {
        return (float) ((lon - minLon) * cos * scale + originX);
    }

    public static final float valueToY(double originY, double maxLat, double scale, double lat) {
        return (float) ViewUtilsKt.scaleAndOffset(maxLat, lat, scale, originY);
    }
}
