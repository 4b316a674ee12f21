/*
 * Parses log lines into Notice records and draws them as a scrolling timeline. set turns each line
 * into a timestamp, a numeric level, a title and a detail string, stores them in events and
 * requests a new layout. onDraw shows four count tiles over all events, a wrapping row of filter
 * chips, and one card per event that passes filteredEvents. The chip rectangles are saved in
 * filterBounds during drawing. onTouchEvent reads them to change filter, so chips only respond
 * after the first draw. The levels are 0 handover, 1 ping-pong, 2 weak, 3 recovered or restored, 4
 * network change, 5 service lost, 6 other and 7 PCI conflict.
 */
package app.brabevik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/** Handover / ping-pong timeline parsed from the log, rendered graphically. */
public final class HandoverTimelineView extends View {

    /**
     * Every size below is written in dp and multiplied by this factor to get pixels.
     */
    public final float density = getResources().getDisplayMetrics().density;
    /**
     * Shared by tiles, chips, connectors, dots and cards, so its colour is set again before each
     * use.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final Typeface monoTypeface = Typeface.MONOSPACE;
    public final Typeface boldTypeface = Typeface.DEFAULT_BOLD;

    /**
     * Both lists start as the same CollectionsKt.emptyList() value and are only ever replaced by set, never added
     * to, so this view never modifies that initial object.
     */
    public List<Notice> events = (List) CollectionsKt.emptyList();
    /**
     * Copy of the last input, compared in set to skip reparsing lines that have not changed.
     */
    public List<String> rawLines = (List) CollectionsKt.emptyList();
    /**
     * -1 shows every event; any other value is matched against Notice.level by filteredEvents.
     */
    public int filter = -1;
    /**
     * These three arrays are indexed together: label, the level the chip filters on (-1 for all),
     * and the chip's last drawn bounds.
     */
    public final String[] filterLabels = {"All", "Handover", "Ping-pong", "Weak", "Recovered"};
    public final int[] filterValues = {-1, 0, 1, 2, 3};
    public final RectF[] filterBounds = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};

    public HandoverTimelineView(Context context) {
        super(context);
    }

    /**
     * Lines with no double space are skipped. Lines whose message starts with "Cell change" are
     * skipped. Every other line yields exactly one Notice.
     */
    public final void set(List<String> raw) {
        if (raw.equals(rawLines)) return;
        rawLines = CollectionsKt.toList(raw);
        // Checked after interFreqPci in the handover branch, so a line with carrier numbers uses
        // the inter-frequency title.
        Pattern intraFreqPci = Pattern.compile("PCI (\\S+)->(\\S+)");
        Pattern interFreqPci = Pattern.compile("PCI (\\d+) f(\\S+)->f(\\S+)");
        Pattern pingPongPci = Pattern.compile("PCI (\\d+) <-> (\\d+)");
        // Greedy, so the group runs from the first "(" to the last ")" in the message.
        Pattern marginPattern = Pattern.compile("\\((.*)\\)");
        List<Notice> parsed = new ArrayList<>();
        for (String line : raw) {
            // The timestamp is everything before the first double space, and the message is
            // everything after it.
            int sep = StringsKt.indexOf(line, "  ", 0, false);
            if (sep < 0) continue;
            String timeStamp = StringsKt.trim(line.substring(0, sep)).toString();
            // Keeps the last eight characters, such as a clock time at the end of a longer stamp;
            // shorter stamps are kept whole.
            if (timeStamp.length() >= 8) timeStamp = StringsKt.takeLast(timeStamp, 8);
            String msg = StringsKt.trim(line.substring(sep)).toString();
            // The check is case-sensitive, so "cell change" is not skipped.
            if (StringsKt.startsWith(msg, "Cell change", false)) continue;
            Notice notice;
            if (msg.startsWith("HO ")) {
                MatchResult pciIntra = new Regex(intraFreqPci).find(msg, 0);
                MatchResult pciInter = new Regex(interFreqPci).find(msg, 0);
                String title = "Handover";
                if (pciInter != null) {
                    Object pci = pciInter.getGroupValues().get(1);
                    Object oldFrequency = pciInter.getGroupValues().get(2);
                    Object newFrequency = pciInter.getGroupValues().get(3);
                    // For example, "HO PCI 101 f1300->f6300" gives "Handover 101 · f1300 → f6300".
                    title = "Handover " + pci + " \u00b7 f" + oldFrequency + " \u2192 f" + newFrequency;
                } else if (pciIntra != null) {
                    Object oldPci = pciIntra.getGroupValues().get(1);
                    Object newPci = pciIntra.getGroupValues().get(2);
                    title = "Handover " + oldPci + " \u2192 " + newPci;
                }
                // For example, "margin=4 dB best_nb=303 gap=2 dB" becomes "margin 4 dB · best nb
                // 303 · gap 2 dB" after the replacements below. The final " dB" has no trailing
                // space, so it gets no separator.
                String margin = StringsKt.substringAfter(msg, " margin=", "");
                // With no " margin=" the detail starts empty, and only an inter-frequency handover
                // adds text to it.
                String detail = margin.length() == 0 ? "" : "margin " + margin;
                detail = StringsKt.replace(detail, " dB ", " dB \u00b7 ", false);
                detail = StringsKt.replace(detail, "best_nb=", "best nb ", false);
                detail = StringsKt.replace(detail, " gap=", " \u00b7 gap ", false);
                detail = StringsKt.replace(detail, "(inter-freq)", "", false);
                detail = StringsKt.trim(detail).toString();
                // Only inter-frequency handovers get the same-PCI, other-carrier note.
                if (pciInter != null) detail = ViewUtilsKt.concatTwo("same PCI, other carrier \u00b7 ", detail);
                notice = new Notice(timeStamp, 0, title, detail);
            } else if (msg.startsWith("Ping-pong")) {
                MatchResult pciPair = new Regex(pingPongPci).find(msg, 0);
                MatchResult parenthetical = new Regex(marginPattern).find(msg, 0);
                String detail = "";
                if (parenthetical != null) {
                    String inner = (String) parenthetical.getGroupValues().get(1);
                    // For example, "(3x <-> 2x)" becomes the detail "3x ↔ 2x".
                    if (inner != null) detail = StringsKt.replace(inner, "<->", "\u2194", false);
                }
                String title = "Ping-pong";
                if (pciPair != null) {
                    // Equal PCIs on both sides mean the same cell seen on two carriers, so the
                    // title shows the PCI once and the detail gets a note.
                    if (Intrinsics.areEqual(pciPair.getGroupValues().get(1), pciPair.getGroupValues().get(2)))
                        title = "Ping-pong \u00b7 PCI " + pciPair.getGroupValues().get(1);
                    else
                        title = "Ping-pong \u00b7 " + pciPair.getGroupValues().get(1) + " \u2194 " + pciPair.getGroupValues().get(2);
                }
                if (pciPair != null && Intrinsics.areEqual(pciPair.getGroupValues().get(1), pciPair.getGroupValues().get(2)))
                    detail = detail + " \u00b7 same cell, two carriers";
                notice = new Notice(timeStamp, 1, title, detail);
            } else if (msg.startsWith("Weak signal")) {
                // The detail is the text after the first colon, trimmed, or empty if there is no
                // colon.
                String rest = StringsKt.trim(StringsKt.substringAfter(msg, ":", "")).toString();
                notice = new Notice(timeStamp, 2, "Weak signal", rest);
            } else if (msg.startsWith("Signal recovered")) {
                String rest = StringsKt.trim(StringsKt.substringAfter(msg, ":", "")).toString();
                notice = new Notice(timeStamp, 3, "Signal recovered", rest);
            } else if (msg.startsWith("Network type")) {
                String rest = StringsKt.trim(StringsKt.substringAfter(msg, ":", "")).toString();
                notice = new Notice(timeStamp, 4, "Network change", StringsKt.replace(rest, "->", "\u2192", false));
            } else if (msg.startsWith("PCI conflict")) {
                // For example, "PCI conflict 101: cells A, B" gives the title "PCI conflict · 101"
                // and the detail "cells A, B".
                String afterPci = StringsKt.substringAfter(msg, "PCI conflict ", msg);
                String channelToken = StringsKt.substringBefore(afterPci, ":", afterPci);
                String rest = StringsKt.trim(StringsKt.substringAfter(msg, ":", "")).toString();
                notice = new Notice(timeStamp, 7, "PCI conflict \u00b7 " + channelToken, rest);
            } else if (msg.startsWith("Service lost")) {
                notice = new Notice(timeStamp, 5, "Service lost", "no serving cell");
            } else if (msg.startsWith("Service restored")) {
                String rest = StringsKt.trim(StringsKt.substringAfter(msg, "restored", "")).toString();
                // Shares level 3 with "Signal recovered", so both appear under the Recovered
                // filter and use the green colour.
                notice = new Notice(timeStamp, 3, "Service restored", rest);
            } else {
                // Unrecognised messages become level 6 with the whole message as the title; only
                // the All filter shows them.
                notice = new Notice(timeStamp, 6, msg, "");
            }
            if (notice != null) parsed.add(notice);
        }
        events = parsed;
        // The measured height depends on the number of events, so a new layout is needed as well
        // as a redraw.
        requestLayout();
        invalidate();
    }

    public final List<Notice> filteredEvents() {
        // With no filter this returns the events list itself; otherwise it returns a new list.
        if (filter < 0) return events;
        List<Notice> filtered = new ArrayList<>();
        for (Notice notice : events) {
            // The "Weak" filter also shows service outages.
            if (notice.level == filter || (filter == 2 && notice.level == 5))
                filtered.add(notice);
        }
        return filtered;
    }

    // Height of one event card.
    private float getCardHeight() {
        return 78 * density;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int events = Math.max(1, filteredEvents().size());
        // Height is a 214dp header, plus 88dp per card (78dp card and 10dp gap), plus 20dp. At
        // least one slot is counted so "No events yet" fits. For example, at density 2 with 3
        // events: 428 + 176 × 3 + 40 = 996 px.
        int height = (int) (214 * density + (getCardHeight() + 10 * density) * events + 20 * density);
        setMeasuredDimension(width, height);
    }

    @Override
    public final void onDraw(Canvas c) {
        super.onDraw(c);
        float width = getWidth();
        float padding = 14 * density;
        int handovers = 0, pingPongs = 0, weaks = 0, outages = 0;
        // Tile counts use all events, not the filtered list, so they stay the same when the filter
        // changes.
        for (Notice notice : events) {
            if (notice.level == 0) handovers++;
            if (notice.level == 1) pingPongs++;
            if (notice.level == 2) weaks++;
            if (notice.level == 5) outages++;
        }
        int[] counts = {handovers, pingPongs, weaks, outages};
        String[] tileLabels = {"Handover", "Ping-pong", "Weak", "Outage"};
        int[] tileColors = {ChartDrawing.COLOR_ACCENT, ChartDrawing.COLOR_ORANGE, ChartDrawing.COLOR_RED, ChartDrawing.COLOR_MUTED};

        float gap = 8 * density;
        // Four tiles share the width inside the padding and three gaps. For example, 1080 px at
        // density 2 gives (1080 − 56 − 48) / 4 = 244 px each.
        float tileWidth = (width - 2 * padding - 3 * gap) / 4;
        float tileTop = padding;
        float tileHeight = 82 * density;
        for (int i = 0; i < 4; i++) {
            float tileLeft = padding + i * (tileWidth + gap);
            ChartDrawing.drawFilledRoundRect(c, rect, tileLeft, tileTop, tileLeft + tileWidth, tileTop + tileHeight,
                    16 * density, fillPaint, ChartDrawing.COLOR_SURFACE);
            textPaint.setTypeface(Typeface.create(monoTypeface, Typeface.BOLD));
            textPaint.setTextSize(24 * density);
            textPaint.setColor(tileColors[i]);
            c.drawText(String.valueOf(counts[i]), tileLeft + 12 * density, tileTop + 38 * density, textPaint);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(12 * density);
            textPaint.setColor(ChartDrawing.COLOR_MUTED);
            c.drawText(tileLabels[i], tileLeft + 12 * density, tileTop + 64 * density, textPaint);
        }

        float filterTop = tileTop + tileHeight + padding;
        textPaint.setTypeface(boldTypeface);
        textPaint.setTextSize(13 * density);
        float chipX = padding;
        float chipY = filterTop, chipH = 38 * density;
        for (int i = 0; i < filterLabels.length; i++) {
            float chipW = textPaint.measureText(filterLabels[i]) + 30 * density;
            // A chip that would pass the right padding starts a new row, 46dp lower.
            if (chipX + chipW > width - padding) {
                chipX = padding;
                chipY += chipH + gap;
            }
            boolean selected = filterValues[i] == filter;
            float chipRight = chipX + chipW;
            float chipBottom = chipY + chipH;
            ChartDrawing.drawFilledRoundRect(c, rect, chipX, chipY, chipRight, chipBottom, chipH / 2,
                    fillPaint, selected ? ChartDrawing.COLOR_ACCENT : ChartDrawing.COLOR_SURFACE);
            if (!selected)
                ChartDrawing.drawStrokedRoundRect(c, rect, chipX, chipY, chipRight, chipBottom, chipH / 2,
                        fillPaint, ChartDrawing.COLOR_BORDER, 1.2f * density);
            // These bounds are what onTouchEvent tests, so they must be recorded on every draw.
            filterBounds[i].set(chipX, chipY, chipRight, chipBottom);
            textPaint.setColor(selected ? ChartDrawing.COLOR_BACKGROUND : ChartDrawing.COLOR_TEXT);
            c.drawText(filterLabels[i], chipX + 15 * density, chipY + 25 * density, textPaint);
            chipX += chipW + gap;
        }

        float cardTop = chipY + chipH + 16 * density;
        List<Notice> shown = filteredEvents();
        if (shown.isEmpty()) {
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setColor(ChartDrawing.COLOR_MUTED);
            // The text size reuses padding, which is 14dp.
            textPaint.setTextSize(padding);
            c.drawText("No events yet", padding, cardTop + 30 * density, textPaint);
            return;
        }
        float timeColumnRight = padding + 70 * density;
        float connectorX = timeColumnRight + 10 * density;
        float cardLeft = connectorX + 18 * density;

        int i = 0;
        for (Notice notice : shown) {
            int levelColor;
            switch (notice.level) {
                case 0: levelColor = ChartDrawing.COLOR_ACCENT; break;
                case 1: levelColor = ChartDrawing.COLOR_ORANGE; break;
                case 2: levelColor = ChartDrawing.COLOR_RED; break;
                case 5: levelColor = ChartDrawing.COLOR_RED; break;
                case 3: levelColor = ChartDrawing.COLOR_GREEN; break;
                case 4: levelColor = ChartDrawing.COLOR_NETWORK; break;
                case 7: levelColor = ChartDrawing.COLOR_PURPLE; break;
                default: levelColor = ChartDrawing.COLOR_MUTED; break;
            }
            textPaint.setTypeface(monoTypeface);
            textPaint.setTextSize(12.5f * density);
            textPaint.setColor(ChartDrawing.COLOR_MUTED);
            c.drawText(notice.tag, padding, cardTop + 24 * density, textPaint);

            // Every card except the last draws a 2dp connector. It runs from just below the dot to
            // 92dp below the card top, past the 10dp gap into the next card.
            if (i < shown.size() - 1) {
                fillPaint.setColor(Color.rgb(28, 36, 64));
                c.drawRect(connectorX - density, cardTop + 26 * density, connectorX + density, cardTop + getCardHeight() + padding, fillPaint);
            }
            fillPaint.setColor(levelColor);
            c.drawCircle(connectorX, cardTop + 20 * density, 6.5f * density, fillPaint);

            float cardRight = width - padding;
            float cardBottom = cardTop + getCardHeight();
            ChartDrawing.drawFilledRoundRect(c, rect, cardLeft, cardTop, cardRight, cardBottom, 16 * density,
                    fillPaint, ChartDrawing.COLOR_SURFACE);
            ChartDrawing.drawStrokedRoundRect(c, rect, cardLeft, cardTop, cardRight, cardBottom, 16 * density,
                    fillPaint, ChartDrawing.COLOR_BORDER, 1.2f * density);

            textPaint.setTypeface(boldTypeface);
            textPaint.setTextSize(15 * density);
            textPaint.setColor(ChartDrawing.COLOR_TEXT);
            // Leaves 14dp of inner padding on each side of the card.
            float contentWidth = (cardRight - cardLeft) - 28 * density;
            // Only the first line returned by wrapLines with a limit of 1 is drawn; an empty
            // result draws an empty string.
            String title = (String) CollectionsKt.firstOrNull(ChartDrawing.wrapLines(notice.title, contentWidth, textPaint, 1));
            if (title == null) title = "";
            c.drawText(title, cardLeft + padding, cardTop + 28 * density, textPaint);

            String detail = notice.detail;
            if (detail.length() > 0) {
                textPaint.setTypeface(monoTypeface);
                textPaint.setTextSize(12 * density);
                textPaint.setColor(ChartDrawing.COLOR_MUTED);
                int line = 0;
                // Up to two detail lines, 17dp apart, starting 50dp below the card top.
                for (String detailLine : ChartDrawing.wrapLines(detail, contentWidth, textPaint, 2)) {
                    c.drawText(detailLine, cardLeft + padding, cardTop + 50 * density + line * 17 * density, textPaint);
                    line++;
                }
            }
            cardTop += getCardHeight() + 10 * density;
            i++;
        }
    }

    @Override
    public final boolean performClick() {
        // Always reports the click as handled.
        super.performClick();
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // Claiming ACTION_DOWN is what makes the matching ACTION_UP arrive here.
        if (e.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (e.getAction() == MotionEvent.ACTION_UP) {
            for (int i = 0; i < filterBounds.length; i++) {
                if (filterBounds[i].contains(e.getX(), e.getY())) {
                    filter = filterValues[i];
                    // A new filter can change the number of cards and therefore the measured
                    // height, so a relayout is requested before the redraw.
                    requestLayout();
                    invalidate();
                    return performClick();
                }
            }
        }
        // A release outside every chip, or any other action, goes to the default View handling.
        return super.onTouchEvent(e);
    }
}
