package app.brabevik;

import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * The line of one problem area (WorstArea) in the AI comparison prompt: cause, position, size,
 * RSRP average and worst, serving PCI and the competing PCIs, and the advice for the cause.
 */
public final class ListUtils extends Lambda implements Function1 {
    public static final ListUtils formatLine = new ListUtils();

    public ListUtils() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        WorstArea area = (WorstArea) obj;
        return "- " + CoverageProblemFinder.getCauseName(area.kind) + " near "
                + String.format(Locale.US, "%.5f, %.5f", area.lat, area.lon)
                + " (~" + (area.squareCount * 50) + " m): RSRP avg " + String.format(Locale.US, "%.1f", area.avgRsrp)
                + " / worst " + area.worstRsrp + " dBm"
                + (area.servingPci >= 0 ? ", PCI " + area.servingPci : "")
                + (area.competingPcis.isEmpty() ? "" : " vs " + CollectionsKt.joinToString(area.competingPcis, ",", "", "", -1, "...", null))
                + ". " + CoverageProblemFinder.getAdvice(area.kind);
    }
}
