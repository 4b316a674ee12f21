/*
 * Runnable that fills a status TextView and a holder layout with a per-site sector report. With no
 * CellSpec entries it shows only guidance text. Otherwise, for each entry it appends a bold
 * header, a PolarChartView given that spec, and a selectable monospace text block with one line
 * per SectorSample. Views are only ever added to holder, so running it twice appends a second
 * copy. Because it creates and adds Android views, it must run on the main thread.
 */
package app.brabevik;

import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.brabevik.MainActivity;

import java.util.List;

public final class ReportRenderer implements Runnable {
    public final List<CellSpec> reps;
    public final TextView status;
    public final String newline;
    public final LinearLayout holder;
    public final MainActivity activity;
    public final int padding;

    public ReportRenderer(List<CellSpec> reps, TextView status, LinearLayout holder, MainActivity activity, int padding) {
        this.reps = reps;
        this.status = status;
        this.newline = "\n";
        this.holder = holder;
        this.activity = activity;
        this.padding = padding;
    }

    @Override
    public final void run() {
        if (reps.isEmpty()) {
            String s = newline;
            status.setText("Nothing to compare yet." + s + s + "This check needs two things:" + s + "1. towers in the site file with BOTH an azimuth and a PCI (long-press the map to add one, or import a sites CSV), and" + s + "2. a track that goes round the site - walk or drive a loop at 150-300 m, so each sector is heard from its own side." + s + s + "Samples closer than 80 m or further than 3 km are ignored: too close the bearing is mostly GPS error, too far the sample is probably a side lobe.");

        } else {
            status.setText("Filled wedge = where the sector was really heard." + newline + "Solid arrow = the azimuth in your tower file." + newline + "Arrow and wedge apart = check the feeder.");
            for (CellSpec v : reps) {
                TextView header = new TextView(activity);
                header.setText(v.name);
                header.setTextSize(15f);
                header.setTypeface(null, Typeface.BOLD);
                header.setPadding(padding, padding, padding, 0);
                holder.addView(header);
                PolarChartView polar = new PolarChartView(activity);
                polar.set(v);
                holder.addView(polar);
                StringBuilder body = new StringBuilder();
                // towers is cast unchecked to a list of SectorSample, so any other element type
                // fails with ClassCastException inside this loop.
                for (SectorSample r : (List<SectorSample>) v.towers) {
                    body.append("PCI " + r.pci + "  az " + r.azimuth + " deg  heard " + r.estimatedAzimuth + " deg  ");
                    int d = r.offsetDegrees;
                    // Only non-negative offsets get an explicit plus sign, because negative values
                    // already print their minus: 12 prints +12, 0 prints +0, and -7 prints -7.
                    body.append(d >= 0  ? "+" :"");
                    body.append(String.valueOf(d));
                    body.append("  n=" + r.count);
                    // At most one flag is shown per line: a swap partner wins over far-off, and
                    // far-off wins over not-conclusive.
                    String s2 = r.swapPartner;
                    if (s2 != null) {
                        body.append("  [!] swapped with ").append(s2).append("?");
                    } else if (r.isFarOffAzimuth()) {
                        body.append("  [!] far off azimuth");
                    } else if (!r.isConclusive()) {
                        body.append("  (not conclusive)");
                    }
                    body.append(newline);
                }
                TextView txt = new TextView(activity);
                // body already ends with a newline, so adding another leaves a blank line between
                // the last sample and the note.
                txt.setText(body.toString() + newline + v.note);
                txt.setTypeface(Typeface.MONOSPACE);
                txt.setTextSize(12f);
                txt.setTextIsSelectable(true);
                txt.setPadding(padding, 0, padding, padding);
                holder.addView(txt);
            }
        }
    }

}
