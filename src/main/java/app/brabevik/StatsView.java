/*
 * Renders formatted text as stacked dark cards. set stores the text, layoutRows parses it into
 * typed rows that carry their pixel height in value, onMeasure sums those heights, and onDraw
 * walks the same rows drawing one rounded card per section. TitleSection starts a card,
 * DefaultConfig separates cards, and MetricSection, TestBatch and ListResult hold key-value lines,
 * tables and plain lines. Layout is cached per width in lastWidth, and set clears that cache so
 * that both measure and draw reparse the new text.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

// 카드 뷰 — 텍스트를 행 단위로 나눠 그리고 좁은 화면에서는 자동 줄바꿈
public final class StatsView extends View {
    /**
     * Pixels per density-independent unit; every size below is scaled by it.
     */
    public final float density = getResources().getDisplayMetrics().density;
    public final int cardColor;
    public final int textColor;
    public final int mutedColor;
    public final Paint titlePaint;
    public final Paint labelPaint;
    public final Paint valuePaint;
    public final Paint columnPaint;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dividerPaint;
    public final RectF cardRect = new RectF();
    public String text = "";
    /**
     * Rebuilt by layoutRows; for metric, table and list rows value is the height in pixels, while
     * title and separator heights come from the row type.
     */
    public List<FloatValueBase> rows = Collections.emptyList();
    /**
     * At density 2 these give a 48 px row, a 184 px key column and 28 px of padding.
     */
    private float getRowH() { return 24 * density; }
    private float getKeyW() { return 92 * density; }
    private float getPad() { return 14 * density; }
    /**
     * -1 never equals a real width, so the first layoutRows call always parses.
     */
    public int lastWidth = -1;
    /**
     * Matches a key line: a letter-led key of letters, digits, slashes or hyphens, optionally one
     * more alphabetic word, then a colon; "SS-RSRP: -95 dBm" yields key SS-RSRP and value "-95
     * dBm", and "Cell ID: 7" yields key "Cell ID".
     */
    public final Regex linePattern = new Regex(
            "^([A-Za-z][A-Za-z0-9/\\-]*(?: [A-Za-z]+)?)\\s*:\\s?(.*)$");
    /**
     * Only keys in this set get a colored value chip in onDraw.
     */
    public final Set<String> highlightKeys = SetsKt.setOf(new String[] { "RSRP","RSRQ","SINR","RSSI","SS-RSRP","SS-RSRQ","SS-SINR","RSCP","EcNo" });

    public StatsView(Context c) {
        super(c);
        // 배경색은 계산만 되고 쓰이지 않는다
        Color.rgb(11, 16, 32);
        cardColor = Color.rgb(20, 27, 46);
        int divider = Color.rgb(35, 44, 69);
        textColor = Color.rgb(232, 236, 245);
        mutedColor = Color.rgb(154, 166, 194);
        int accent = Color.rgb(61, 214, 245);

        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(accent);
        titlePaint.setTextSize(14 * density);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(mutedColor);
        labelPaint.setTextSize(12.5f * density);
        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(textColor);
        valuePaint.setTextSize(13 * density);
        valuePaint.setTypeface(Typeface.MONOSPACE);
        columnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        columnPaint.setColor(mutedColor);
        columnPaint.setTextSize(11 * density);
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setColor(divider);
        dividerPaint.setStrokeWidth(density);
    }

    public final void set(String t) {
        // Identical text returns early, avoiding a reparse and relayout.
        if (t.equals(text)) return;
        text = t; lastWidth = -1;
        // requestLayout is needed as well as invalidate because the measured height depends on how
        // many lines there are and how they wrap.
        requestLayout(); invalidate();
    }

    // 텍스트를 줄 단위로 해석해 섹션 머리글, 키-값 행, 표, 일반 문장 행을 만든다
    public final void layoutRows(int width) {
        if (width == lastWidth) return;
        lastWidth = width;
        // Text may use the width minus four paddings, since the card is inset one padding on each
        // side and its content another; at 1080 px and density 2 that is 1080 - 112 = 968.
        float avail = width - 4 * getPad();
        ArrayList<FloatValueBase> built = new ArrayList<FloatValueBase>();
        List<String> ls = StringsKt.lines(text);
        // Becomes true at the first header; content that comes before any [section] line gets an
        // untitled card opened for it.
        Ref.BooleanRef notFirstSection = new Ref.BooleanRef();
        for (int li = 0; li < ls.size(); li++) {
            String ln = StringsKt.trimEnd(ls.get(li)).toString();
            if (StringsKt.isBlank(ln)) continue;
            if (ln.startsWith("[")) {
                // "[Serving] LTE" gives the title "Serving  LTE"; a line without ] keeps
                // everything after the leading [.
                String title = StringsKt.removePrefix(StringsKt.substringBefore(ln, "]", ln), "[");
                String suffix = StringsKt.substringAfter(ln, "]", "");
                if (!StringsKt.isBlank(suffix)) title += "  " + StringsKt.trim(suffix).toString();
                addHeader(notFirstSection, built, title);
                continue;
            }
            // A line indented by four spaces is a table header only when the next line is
            // non-blank, unindented and has no colon; otherwise it falls through to the plain-text
            // branch.
            if (ln.startsWith("    ") && li + 1 < ls.size() && !StringsKt.isBlank(ls.get(li + 1))
                    && !StringsKt.startsWith(ls.get(li + 1), " ", false) && !StringsKt.contains(ls.get(li + 1), ':', false)) {
                if (!notFirstSection.element) addHeader(notFirstSection, built, "");
                List<String> cols = Arrays.asList(StringsKt.trim(ln).toString().split("\\s+"));
                ArrayList<List<String>> records = new ArrayList<List<String>>();
                int j = li + 1;
                while (j < ls.size()) {
                    String dl = StringsKt.trimEnd(ls.get(j)).toString();
                    // Data rows stop at a blank line, a section line, an indented line or a
                    // key-value line.
                    if (StringsKt.isBlank(dl) || dl.startsWith("[")
                            || dl.startsWith(" ") || linePattern.matches(dl)) break;
                    // The first token of each record is its row label, so records carry one more
                    // token than the header; "    RSRP RSRQ" pairs with "PCC -95 -10".
                    records.add(Arrays.asList(StringsKt.trim(dl).toString().split("\\s+")));
                    j++;
                }
                TestBatch r = new TestBatch(cols, records);
                // Height is one row for the header, one per record and 6 dp more; at density 2
                // with three records that is 48 * 4 + 12 = 204 px.
                r.value = getRowH() * (r.records.size() + 1) + 6 * density;
                built.add(r);
                // Set to j - 1 so that the loop increment resumes at the first unconsumed line.
                li = j - 1;
                continue;
            }
            // Lines with leading spaces are never key-value rows, because only trailing whitespace
            // was trimmed.
            if (linePattern.matches(ln) && !ln.startsWith(" ")) {
                if (!notFirstSection.element) addHeader(notFirstSection, built, "");
                MatchResult match = linePattern.find(ln, 0);
                String key = StringsKt.trim((String) ((List) match.getGroupValues()).get(1)).toString();
                // The value wraps within the space to the right of the key column.
                List<String> entries = wrapText(StringsKt.trim((String) ((List) match.getGroupValues()).get(2)).toString(), valuePaint, avail - getKeyW());
                // A key that is not highlighted gets an empty metric, which later disables
                // coloring.
                MetricSection r = new MetricSection(key, entries, highlightKeys.contains(key) ? key : "");
                // The first line takes a full row and each wrapped continuation adds 17 dp.
                r.value = getRowH() + (r.entries.size() - 1) * 17 * density;
                built.add(r);
            } else {
                if (!notFirstSection.element) addHeader(notFirstSection, built, "");
                List<String> wrapped = wrapText(StringsKt.trim(ln).toString(), labelPaint, avail);
                ListResult r = new ListResult(wrapped);
                r.value = wrapped.size() * 17 * density + 7 * density;
                built.add(r);
            }
        }
        // Closes the last card; empty text leaves rows empty and the view only 4 dp tall.
        if (notFirstSection.element) built.add(new DefaultConfig());
        rows = built;
    }

    /**
     * Emits a separator before every header except the first, so DefaultConfig rows mark exactly
     * the card boundaries that onDraw looks for.
     */
    public static final void addHeader(Ref.BooleanRef started, ArrayList<FloatValueBase> out, String title) {
        if (started.element) out.add(new DefaultConfig());
        out.add(new TitleSection(title));
        started.element = true;
    }

    // 단어 단위 줄바꿈
    public static List<String> wrapText(String text, Paint p, float maxWidth) {
        // Returning one empty line keeps entries non-empty, which onDraw relies on when it reads
        // the first entry.
        if (text.length() == 0) return CollectionsKt.listOf("");
        List<String> out = new ArrayList<String>();
        String cur = "";
        for (String word : (List<String>) StringsKt.split(text, new String[]{" "}, false, 0)) {
            String test = cur.length() == 0 ? word : ViewUtilsKt.joinThree(cur, " ", word);
            // Greedy fill: a word moves to a new line only when the current line is non-empty, so
            // a single word wider than maxWidth still sits alone on an overlong line.
            if (p.measureText(test) > maxWidth && cur.length() > 0) { out.add(cur); cur = word; }
            else cur = test;
        }
        if (cur.length() > 0) out.add(cur);
        return out;
    }

    // 메트릭 값 옆의 색상 칩
    public final void drawChip(Canvas c, float l, float t, float r, int color) {
        // Alpha 44 of 255 gives a faint tint of the metric color behind the text, inset 3 dp from
        // the top and bottom of the row.
        fillPaint.setColor(Color.argb(44, Color.red(color), Color.green(color), Color.blue(color)));
        cardRect.set(l, t + 3 * density, r, t + getRowH() - 3 * density);
        c.drawRoundRect(cardRect, 6 * density, 6 * density, fillPaint);
    }

    @Override public final void onMeasure(int wSpec, int hSpec) {
        // The spec size is used whatever its mode, so the view always takes the full width it is
        // offered.
        int w = MeasureSpec.getSize(wSpec);
        layoutRows(w);
        float h = 0;
        for (FloatValueBase row : rows) {
            // These heights must match onDraw: 38 dp for a titled header, 10 dp for an untitled
            // one and 20 dp per separator.
            if (row instanceof TitleSection) h += ((TitleSection)row).title.length() == 0 ? 10 * density : 38 * density;
            else if (row instanceof DefaultConfig) h += 20 * density;
            else h += row.value;
        }
        setMeasuredDimension(w, (int)(h + 4 * density));
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Laying out again here covers a drawn width that differs from the measured one.
        layoutRows(getWidth());
        float left = getPad(), right = getWidth() - getPad();
        float valueLeft = left + getPad(), valueRight = right - getPad();
        float y = 0;
        for (int i = 0; i < rows.size(); i++) {
            FloatValueBase row = rows.get(i);
            if (row instanceof TitleSection) {
                String title = ((TitleSection)row).title;
                float cardH = (title.length() == 0 ? 10 * density : 38 * density);
                // The card spans its rows up to the next separator plus 10 dp, so it reaches
                // halfway into the 20 dp separator gap and leaves 10 dp between cards.
                for (int j = i + 1; j < rows.size() && !(rows.get(j) instanceof DefaultConfig); j++) cardH += rows.get(j).value;
                cardH += 10 * density;
                fillPaint.setColor(cardColor);
                cardRect.set(left, y, right, y + cardH);
                canvas.drawRoundRect(cardRect, 18 * density, 18 * density, fillPaint);
                if (title.length() > 0) { canvas.drawText(title, valueLeft, y + 25 * density, titlePaint); y += 38 * density; }
                else y += 10 * density;
            } else if (row instanceof DefaultConfig) y += 20 * density;
            else if (row instanceof MetricSection) {
                MetricSection statRow = (MetricSection)row;
                canvas.drawText(statRow.key, valueLeft, y + 17 * density, labelPaint);
                float valueX = valueLeft + getKeyW();
                String firstEntry = (String) statRow.entries.get(0);
                // A leading number with an optional ~ or minus sign; "-95.5 dBm" yields "-95.5",
                // which the int cast truncates to -95.
                Pattern numberPattern = Pattern.compile("^[~-]?\\d+(\\.\\d+)?");
                MatchResult lead = new Regex(numberPattern).find(firstEntry, 0);
                // The color stays null for keys that are not highlighted or values without a
                // leading number, and then the whole entry is drawn plainly.
                Integer color = statRow.metric.length() > 0 && lead != null
                        ? CellAnalysis2.getMetricColor((int)Double.parseDouble(StringsKt.removePrefix(lead.getValue(), "~")), statRow.metric) : null;
                if (color != null && lead != null) {
                    drawChip(canvas, valueX - 6 * density, y, valueX + valuePaint.measureText(lead.getValue()) + 6 * density, color);
                    valuePaint.setColor(color);
                    canvas.drawText(lead.getValue(), valueX, y + 17 * density, valuePaint);
                    valuePaint.setColor(mutedColor);
                    // The remainder, such as a unit, is drawn muted right after the colored
                    // number.
                    canvas.drawText(firstEntry.substring(lead.getValue().length()), valueX + valuePaint.measureText(lead.getValue()), y + 17 * density, valuePaint);
                } else { valuePaint.setColor(textColor); canvas.drawText(firstEntry, valueX, y + 17 * density, valuePaint); }
                valuePaint.setColor(mutedColor);
                int lineIndex = 1;
                for (String more : (List<String>) CollectionsKt.drop(statRow.entries, 1)) { canvas.drawText(more, valueX, y + 17 * density + lineIndex++ * 17 * density, valuePaint); }
                // valuePaint is shared by all row types, so its color, alignment and size are
                // restored after use.
                valuePaint.setColor(textColor);
                y += row.value;
            } else if (row instanceof TestBatch) {
                TestBatch tb = (TestBatch)row;
                int cols = tb.cols.size();
                float labelColW = 46 * density;
                // Columns share the width left after a 46 dp label column, and each header is
                // right-aligned 4 dp inside the right edge of its column.
                float colW = (valueRight - valueLeft - labelColW) / Math.max(1, cols);
                columnPaint.setTextAlign(Paint.Align.RIGHT);
                int colIndex = 0;
                // ++colIndex places header k at the end of column k, which matches record token k.
                for (String col : (List<String>) tb.cols) canvas.drawText(col, valueLeft + labelColW + ++colIndex * colW - 4 * density, y + 16 * density, columnPaint);
                columnPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawLine(valueLeft, y + getRowH() - 2 * density, valueRight, y + getRowH() - 2 * density, dividerPaint);
                float rowY = y + getRowH();
                valuePaint.setTextSize(12.5f * density);
                for (List<String> rec : (List<List<String>>) tb.records) {
                    valuePaint.setColor(mutedColor);
                    valuePaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(rec.get(0), valueLeft, rowY + 17 * density, valuePaint);
                    valuePaint.setTextAlign(Paint.Align.RIGHT);
                    for (int col = 0; col < cols; col++) {
                        // Missing cells are skipped, and tokens beyond the header count are never
                        // drawn.
                        String valueText = (String) CollectionsKt.getOrNull(rec, col + 1);
                        if (valueText == null) continue;
                        float colEnd = valueLeft + labelColW + (col + 1) * colW;
                        Double numeric = StringsKt.toDoubleOrNull(valueText);
                        // Cells are colored by their header name after rounding, so -95.6 becomes
                        // -96.
                        Integer color = numeric != null ? CellAnalysis2.getMetricColor((int)Math.round(numeric), (String) tb.cols.get(col)) : null;
                        if (color != null) drawChip(canvas, colEnd - colW + 8 * density, rowY, colEnd, color);
                        valuePaint.setColor(color != null ? color : textColor);
                        canvas.drawText(valueText, colEnd - 4 * density, rowY + 17 * density, valuePaint);
                    }
                    rowY += getRowH();
                }
                valuePaint.setTextAlign(Paint.Align.LEFT);
                valuePaint.setTextSize(13 * density);
                valuePaint.setColor(textColor);
                y += row.value;
            } else if (row instanceof ListResult) {
                int lineIndex = 0;
                for (String entry : (List<String>) ((ListResult)row).records) {
                    canvas.drawText(entry, valueLeft, y + 15 * density + lineIndex++ * 17 * density, labelPaint);
                }
                y += row.value;
            }
        }
    }
}
