/*
 * Turns taps and long presses on the map into tower editing, virtual tower simulation, route
 * drawing and indoor sampling for the MainActivity held by host. A single tap looks for the
 * nearest known site within a finger-sized radius and opens its edit dialog, or else offers to add
 * a tower at the tapped point. A long press first checks two static CoverageModel flags, each
 * cleared as soon as it is used so it serves one press: updating opens the new virtual tower
 * dialog and calibrated opens the cell editor for the nearest sample. Otherwise darkTheme adds a
 * route point and redraws the track, and the monitor's autoStart records an indoor sample at the
 * pressed point. Dialog buttons pass their inputs to listener classes that do the saving.
 */
package app.map.tower;

import app.brabevik.ActivityRef;
import app.brabevik.AddTowerDialogListener;
import app.brabevik.AlertClickHandler;
import app.brabevik.CellInfo2;
import app.brabevik.CellMonitor;
import app.brabevik.ChoiceDialogListener;
import app.brabevik.CoverageModel;
import app.brabevik.DialogActionListener;
import app.brabevik.DialogClickHandler2;
import app.brabevik.CellAnalysis2;
import app.brabevik.SaveSiteClickListener;
import app.brabevik.CellRecord;
import app.brabevik.Site;
import app.brabevik.ViewUtilsKt;

import android.app.AlertDialog;
import android.graphics.Color;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

public final class TowerTapHandler extends Overlay {
    /**
     * Its activity is cast to MainActivity on every event, and the handler reads and changes that
     * activity's fields directly.
     */
    public final ActivityRef host;

    public TowerTapHandler(ActivityRef host2) {
        this.host = host2;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        Projection x = mapView.getProjection();
        int x2 = (int) e.getX();
        int y = (int) e.getY();
        // The tap pixel is converted to a GeoPoint using the map's current projection.
        GeoPoint geo = (GeoPoint) x.fromPixels(x2, y, (GeoPoint) null, false);
        ActivityRef host2 = this.host;
        MainActivity activity = (MainActivity) host2.activity;
        // In darkTheme mode a single tap returns false, so it shows no dialog and is not consumed.
        if (activity.darkTheme) {
            return false;
        }
        // metres per pixel at zoom 0 for this latitude
        double minDist = Math.cos(Math.toRadians(geo.getLatitude())) * 156543.03d;
        MapView mapView3 = activity.mapView;
        if (mapView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mapView");
            throw null;
        }
        // Example: at latitude 60 the zoom-0 value is about 78271.5 m per pixel, and zoom 16
        // divides that by 65536, giving about 1.19 m per pixel.
        double metersPerPixel = minDist / Math.pow(2.0d, mapView3.getZoomLevelDouble());
        CellMonitor monitor = activity.mon;
        if (monitor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mon");
            throw null;
        }
        double lat = geo.getLatitude();
        double lon = geo.getLongitude();
        // 28 density-independent pixels are converted to metres: with density 2 and 1.19 m per
        // pixel, 28 × 2 × 1.19 is about 67 m. The 5 m floor keeps the radius usable when zoomed
        // far in.
        float tapRadius = (float) (28 * activity.getResources().getDisplayMetrics().density * metersPerPixel);
        if (tapRadius < 5.0f) {
            tapRadius = 5.0f;
        }
        float[] out = new float[1];
        Site nearest = null;
        // tapRadius also serves as the best distance so far. Each closer site shrinks it, so the
        // loop ends with the closest site strictly inside the original radius. On a tie the
        // earlier site is kept, and with no site in range nearest stays null.
        for (Site site : (List<Site>) monitor.sites) {
            Location.distanceBetween(lat, lon, site.lat, site.lon, out);
            float distance = out[0];
            if (distance < tapRadius) {
                tapRadius = distance;
                nearest = site;
            }
        }
        if (nearest != null) {
            CellMonitor monitor2 = activity.mon;
            if (monitor2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mon");
                throw null;
            }
            // uniqueCells gives one Site per sector of the tapped tower. Their PCIs are collected
            // in order and null ones are skipped.
            ArrayList members = monitor2.uniqueCells(nearest);
            ArrayList<Integer> existingPcis = new ArrayList<>();
            for (Object next : members) {
                Integer pci = ((Site) next).pci;
                if (pci != null) {
                    existingPcis.add(pci);
                }
            }
            float density = activity.getResources().getDisplayMetrics().density;
            LinearLayout root = ViewUtilsKt.createLinearLayout(1, activity);
            int pad = (int) (20 * density);
            root.setPadding(pad, pad / 2, pad, 0);
            TextView textView = new TextView(activity);
            String format = String.format(Locale.US, "%.6f, %.6f", Arrays.copyOf(new Object[]{Double.valueOf(nearest.lat), Double.valueOf(nearest.lon)}, 2));
            String heightText = "";
            // For example, this produces "\nPCI 287/288/289". A limit of -1 means joinToString
            // never truncates, and with no PCIs the line is empty.
            String pciText = existingPcis.isEmpty() ? "" : "\nPCI ".concat(CollectionsKt.joinToString(existingPcis, "/", "", "", -1, "...", null));
            Number number = nearest.enb;
            String enbText;
            // The eNB line appears only when the site has an eNB value.
            if (number == null || (enbText = ViewUtilsKt.concatStringInt("\neNB ", number.intValue())) == null) {
                enbText = "";
            }
            textView.setText(format + pciText + enbText + "\n\nPer sector: azimuth (deg from north), coverage angle, length (m).");
            root.addView(textView);
            EditText heightIn = new EditText(activity);
            heightIn.setHint("Tower height m (e.g. 10-12)");
            heightIn.setInputType(8194);
            Number number2 = nearest.heightM;
            // A stored height is shown without a trailing ".0" when it is whole: 12.0 shows as
            // "12" and 10.5 as "10.5". With no height the field stays empty and shows its hint.
            if (number2 != null) {
                double d = number2.doubleValue();
                long whole = (long) d;
                String formatted;
                if (d == whole) {
                    formatted = String.valueOf(whole);
                } else {
                    formatted = String.valueOf(d);
                }
                if (formatted != null) {
                    heightText = formatted;
                }
            }
            heightIn.setText(heightText);
            root.addView(heightIn);
            ArrayList rows = new ArrayList();
            int index = 0;
            // Each existing sector gets a row prefilled with its azimuth, beamwidth and radius and
            // tagged with its position in members. The rows list collects every row for the Save
            // listener.
            for (Object next2 : members) {
                int nextIndex = index + 1;
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                Site sector = (Site) next2;
                MainActivity.addSectorRow(activity, root, rows, density, sector.azimuth, sector.beamwidth, sector.radiusM, Integer.valueOf(index));
                index = nextIndex;
            }
            // A tower with no sectors gets one blank row with a NaN azimuth, a beamwidth of 65, a
            // radius of 250 and no index, so the dialog always has at least one row.
            if (members.isEmpty()) {
                MainActivity.addSectorRow(activity, root, rows, density, Double.NaN, 65.0d, 250.0d, null);
            }
            Button addSectorRow = new Button(activity);
            addSectorRow.setText("+ Add sector");
            // The add button shares root and rows with the dialog, so rows it adds join the same
            // list that Save reads.
            addSectorRow.setOnClickListener(new SaveSiteClickListener(activity, root, rows, density));
            root.addView(addSectorRow);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(nearest.name);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(root);
            // Save receives the rows, the site and the height field; Delete tower receives the
            // site; Close just dismisses. Either way the tap is consumed.
            builder.setView(scroll).setPositiveButton("Save", new DialogClickHandler2(rows, activity, nearest, heightIn))
                    .setNeutralButton("Delete tower", new AlertClickHandler(activity, nearest, 1))
                    .setNegativeButton(CellAnalysis2.arabicUi ? "\u0625\u063a\u0644\u0627\u0642" : "Close", null).show();
            return true;
        }
        // No site was within the radius, so the tap instead offers a new tower at the tapped
        // point, with a name field and three optional fields.
        LinearLayout root2 = ViewUtilsKt.createLinearLayout(1, activity);
        float density2 = root2.getResources().getDisplayMetrics().density;
        int pad2 = (int) (20 * density2);
        root2.setPadding(pad2, pad2 / 2, pad2, 0);
        EditText nameIn = MainActivity.addLabeledInput(activity, root2, "Name (e.g. ADR_045 Centre)", false);
        EditText azIn = MainActivity.addLabeledInput(activity, root2, "Azimuths, optional (e.g. 0/120/240)", true);
        EditText pcisIn = MainActivity.addLabeledInput(activity, root2, "PCI of each sector, optional (e.g. 287/288/289)", true);
        EditText enbIn = MainActivity.addLabeledInput(activity, root2, "eNB, optional", true);
        // The message shows the tapped coordinates to six decimals. On Add, AddTowerDialogListener
        // receives the four fields and the tapped GeoPoint.
        new AlertDialog.Builder(activity).setTitle("Add a tower here")
                .setMessage(String.format(Locale.US, "%.6f, %.6f", Arrays.copyOf(new Object[]{Double.valueOf(geo.getLatitude()), Double.valueOf(geo.getLongitude())}, 2)))
                .setView(root2)
                .setPositiveButton("Add", new AddTowerDialogListener(azIn, pcisIn, activity, nameIn, geo, enbIn))
                .setNegativeButton(CellAnalysis2.arabicUi ? "\u0625\u0644\u063a\u0627\u0621" : "Cancel", null).show();
        return true;
    }

    @Override
    public final boolean onLongPress(MotionEvent e, MapView mapView) {
        Projection x = mapView.getProjection();
        int x2 = (int) e.getX();
        int y = (int) e.getY();
        GeoPoint geo = (GeoPoint) x.fromPixels(x2, y, (GeoPoint) null, false);
        ActivityRef host2 = this.host;
        // updating is cleared before the dialog is built, so the next long press goes to the other
        // modes whether or not the user adds the tower.
        if (CoverageModel.updating) {
            CoverageModel.updating = false;
            MainActivity activity = (MainActivity) host2.activity;
            int pad = (int) (18 * activity.getResources().getDisplayMetrics().density);
            LinearLayout root = ViewUtilsKt.createLinearLayout(1, activity);
            root.setPadding(pad, pad / 2, pad, 0);
            // Prefilled defaults: 3 sectors, first azimuth 0, tilt 4, antenna height 30 m, power 0
            // dB and beamwidth 65.
            EditText countIn = activity.addLabeledField(root, CellAnalysis2.pickLocalized("Sectors (1 = one antenna, 3 = three, 120 deg apart)", "\u0627\u0644\u0642\u0637\u0627\u0639\u0627\u062a (1 = \u0647\u0648\u0627\u0626\u064a \u0648\u0627\u062d\u062f\u060c 3 = \u062b\u0644\u0627\u062b\u0629\u060c \u0628\u0641\u0627\u0631\u0642 120\u00b0)"), "3");
            EditText firstAzIn = activity.addLabeledField(root, CellAnalysis2.pickLocalized("Azimuth of the first sector (deg, 0 = north)", "Azimuth \u0644\u0644\u0642\u0637\u0627\u0639 \u0627\u0644\u0623\u0648\u0644 (\u062f\u0631\u062c\u0629\u060c 0 = \u0634\u0645\u0627\u0644)"), "0");
            EditText downtiltIn = activity.addLabeledField(root, CellAnalysis2.pickLocalized("Tilt (deg, down)", "Tilt (\u062f\u0631\u062c\u0629\u060c \u0644\u0644\u0623\u0633\u0641\u0644)"), "4");
            EditText antennaHeightIn = activity.addLabeledField(root, CellAnalysis2.pickLocalized("Antenna height (m)", "\u0627\u0631\u062a\u0641\u0627\u0639 \u0627\u0644\u0647\u0648\u0627\u0626\u064a (\u0645)"), "30");
            EditText powerDeltaIn = activity.addLabeledField(root, CellAnalysis2.pickLocalized("Power vs the others (dB)", "\u0627\u0644\u0642\u062f\u0631\u0629 \u0645\u0642\u0627\u0628\u0644 \u0627\u0644\u0628\u0627\u0642\u064a (dB)"), "0");
            EditText beamwidthIn = activity.addLabeledField(root, CellAnalysis2.pickLocalized("Beamwidth (deg)", "\u0639\u0631\u0636 \u0627\u0644\u0634\u0639\u0627\u0639 (\u062f\u0631\u062c\u0629)"), "65");
            CellMonitor monitor = activity.mon;
            if (monitor == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mon");
                throw null;
            }
            // The carrier default is the first three values from distinctCellIds joined with
            // commas, or 1680 when there are none.
            List carriers = CoverageModel.distinctCellIds(monitor.sites);
            EditText carrierIn = activity.addLabeledField(root, CellAnalysis2.pickLocalized("Carriers on it (EARFCNs, comma separated; e.g. 1680,38725)", "\u0627\u0644\u062d\u0648\u0627\u0645\u0644 \u0639\u0644\u064a\u0647 (EARFCN\u060c \u0645\u0641\u0635\u0648\u0644\u0629 \u0628\u0641\u0627\u0635\u0644\u0629\u061b \u0645\u062b\u0644\u0627\u064b 1680,38725)"),
                    CollectionsKt.joinToString(carriers.isEmpty() ? CollectionsKt.listOf(Integer.valueOf(1680)) : CollectionsKt.take(carriers, 3), ",", "", "", -1, "...", null));
            carrierIn.setInputType(1);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(CellAnalysis2.pickLocalized("New virtual tower", "\u0628\u0631\u062c \u0627\u0641\u062a\u0631\u0627\u0636\u064a \u062c\u062f\u064a\u062f"));
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(root);
            // DialogActionListener receives every input field and the pressed GeoPoint, and does
            // the adding and simulating.
            builder.setView(scroll).setPositiveButton(CellAnalysis2.pickLocalized("Add and simulate", "\u0623\u0636\u0641 \u0648\u062d\u0627\u0643\u0650"), new DialogActionListener(activity, countIn, carrierIn, firstAzIn, geo, beamwidthIn, antennaHeightIn, downtiltIn, powerDeltaIn)).setNegativeButton(CellAnalysis2.pickLocalized("Cancel", "\u0625\u0644\u063a\u0627\u0621"), null).show();
            return true;
        } else if (CoverageModel.calibrated) {
            // calibrated is cleared in the same way, so it serves a single long press.
            CoverageModel.calibrated = false;
            MainActivity activity2 = (MainActivity) host2.activity;
            // metres per pixel at zoom 0 for this latitude
            double minDist = Math.cos(Math.toRadians(geo.getLatitude())) * 156543.03d;
            MapView mapView2 = activity2.mapView;
            if (mapView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mapView");
                throw null;
            }
            double metersPerPixel = minDist / Math.pow(2.0d, mapView2.getZoomLevelDouble());
            // reach is 36 density-independent pixels in metres, with a 60 m minimum. Example:
            // density 2 at 1.19 m per pixel gives about 86 m. At zoom 19 (about 0.149 m per pixel)
            // that would be about 10.7 m, so 60 m is used.
            double reach = Math.max(60.0d, activity2.getResources().getDisplayMetrics().density * 36.0d * metersPerPixel);
            CellMonitor monitor2 = activity2.mon;
            if (monitor2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mon");
                throw null;
            }
            ArrayList samples = CoverageModel.collectSamples(monitor2.sites);
            CellInfo2 nearest = null;
            float[] out = new float[2];
            // Unlike the single tap, the search runs over every sample with no radius, and reach
            // is checked only after the loop. out[0] holds the distance.
            double bestDist = Double.MAX_VALUE;
            for (CellInfo2 s : (ArrayList<CellInfo2>) samples) {
                Location.distanceBetween(geo.getLatitude(), geo.getLongitude(), s.lat, s.lon, out);
                double distance = out[0];
                if (distance < bestDist) {
                    bestDist = distance;
                    nearest = s;
                }
            }
            // With no samples, or the nearest one beyond reach, only a toast is shown; the press
            // is still consumed.
            if (nearest == null || bestDist > reach) {
                Toast.makeText(activity2, CellAnalysis2.arabicUi ? "\u0644\u0627 \u0628\u0631\u062c \u0647\u0646\u0627. \u0627\u0646\u0642\u0631 \u0623\u0642\u0631\u0628 \u0644\u0628\u0631\u062c." : "No tower here. Tap closer to a tower.", 1).show();
            } else {
                ArrayList<CellInfo2> at = new ArrayList<>();
                for (Object next : samples) {
                    CellInfo2 it = (CellInfo2) next;
                    // Collects every sample with exactly the same coordinates and name as the
                    // nearest, which includes the nearest itself, so at is never empty.
                    if (it.lat == nearest.lat && it.lon == nearest.lon && Intrinsics.areEqual(it.name, nearest.name)) {
                        at.add(it);
                    }
                }
                // A single matching cell opens the editor directly; several open a picker listing
                // them.
                if (at.size() == 1) {
                    activity2.showCellEditor(at.get(0));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity2).setTitle(nearest.name);
                    ArrayList<String> labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(at, 10));
                    for (CellInfo2 record : at) {
                        // Inactive cells get an extra suffix on their label.
                        labels.add(record.label() + (!record.active ? "  ".concat(CellAnalysis2.arabicUi ? "(\u0645\u0637\u0641\u0623)" : "(off)") : ""));
                    }
                    // ChoiceDialogListener receives the at list, whose order matches the labels.
                    builder.setItems((CharSequence[]) labels.toArray(new String[0]), new ChoiceDialogListener(activity2, at, 5)).show();
                }
            }
            return true;
        } else {
            MainActivity activity3 = (MainActivity) host2.activity;
            CellMonitor monitor3 = activity3.mon;
            if (monitor3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mon");
                throw null;
            }
            // The monitor's autoStart is what selects the indoor mode here.
            boolean indoor = monitor3.autoStart;
            // darkTheme is checked first and wins over indoor mode. With neither set, the press is
            // not handled.
            if (!indoor || activity3.darkTheme) {
                if (!activity3.darkTheme) {
                    return false;
                }
                ArrayList<GeoPoint> source = activity3.cellList;
                // cellList holds the route points in order. The marker title is P plus the new
                // count, so the third point is "P3".
                source.add(geo);
                MapView mapView3 = activity3.mapView;
                if (mapView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mapView");
                    throw null;
                }
                TowerMarker marker = new TowerMarker(mapView3);
                marker.setPosition(geo);
                // The centre anchor replaces the bottom-centre default, so the icon sits centred
                // on the route vertex.
                marker.anchorX = 0.5f;
                marker.anchorY = 0.5f;
                marker.setTitle(ViewUtilsKt.concatStringInt("P", source.size()));
                MapView mapView4 = activity3.mapView;
                if (mapView4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mapView");
                    throw null;
                }
                mapView4.getOverlays().add(marker);
                activity3.markerOverlays.add(marker);
                // The previous track is removed before a new one is built, so each press replaces
                // the line instead of stacking another. The new polyline gets a copy of all route
                // points.
                Polyline previous = activity3.trackOverlay;
                if (previous != null) {
                    MapView mapView5 = activity3.mapView;
                    if (mapView5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mapView");
                        throw null;
                    }
                    mapView5.getOverlays().remove(previous);
                }
                MapView mapView6 = activity3.mapView;
                if (mapView6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mapView");
                    throw null;
                }
                Polyline line = new Polyline(mapView6);
                line.setPoints(CollectionsKt.toList(source));
                line.getOutlinePaint().setColor(Color.rgb(255, 0, 255));
                // The stroke width is 4 density-independent pixels.
                line.getOutlinePaint().setStrokeWidth(activity3.getResources().getDisplayMetrics().density * 4.0f);
                activity3.trackOverlay = line;
                MapView mapView7 = activity3.mapView;
                if (mapView7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mapView");
                    throw null;
                }
                mapView7.getOverlays().add(line);
                activity3.refreshViews();
                // measureRoute's summary is shown as a toast only when it is not empty.
                String sum = activity3.measureRoute();
                if (sum.length() > 0) {
                    Toast.makeText(activity3, sum, 0).show();
                }
                return true;
            }
            // Reaching here means indoor is true and darkTheme is false.
            double lat = geo.getLatitude();
            double lon = geo.getLongitude();
            if (indoor) {
                long now = System.currentTimeMillis();
                Location manual = new Location("indoor");
                manual.setLatitude(lat);
                manual.setLongitude(lon);
                // The manual fix gets an accuracy of 1 m, the current wall-clock time and the
                // current elapsed-realtime nanos.
                manual.setAccuracy(1.0f);
                manual.setTime(now);
                manual.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                Location from = monitor3.cachedLocation;
                ArrayList gpsBuffer = monitor3.gpsBuffer;
                // With a previous manual point and buffered GPS data, samples are interpolated
                // from that point, whose time is held in intervalMs, to this one, passing
                // startPending and then clearing it. With no previous point, a zero-length span at
                // this point is used with true. With an empty buffer, nothing is interpolated.
                if (from != null && !gpsBuffer.isEmpty()) {
                    monitor3.addInterpolatedSamples(from.getLatitude(), from.getLongitude(), monitor3.intervalMs, lat, lon, now, monitor3.startPending);
                    monitor3.startPending = false;
                } else if (!gpsBuffer.isEmpty()) {
                    monitor3.addInterpolatedSamples(lat, lon, now, lat, lon, now, true);
                    monitor3.startPending = false;
                }
                // This press becomes the starting point and time for the next press's
                // interpolation.
                monitor3.cachedLocation = manual;
                monitor3.intervalMs = now;
                // hangCount is incremented first, so a counter at 2 gives the id "P3" and the name
                // "Indoor point 3".
                String pointId = ViewUtilsKt.concatStringInt("P", ++monitor3.hangCount);
                String pointName = ViewUtilsKt.concatStringInt("Indoor point ", monitor3.hangCount);
                String time = monitor3.timeFormat.format(new Date());
                monitor3.addSample(manual, 3, pointId, pointName, time);
                if (monitor3.countConflicts) {
                    // When countConflicts is set, a record for the first cell in cellsByRat is
                    // also appended, labelled "INDOOR point n".
                    CellMonitor.appendSample$default(monitor3, (CellRecord) CollectionsKt.first(monitor3.cellsByRat.values()), ViewUtilsKt.concatStringInt("INDOOR point ", monitor3.hangCount), 0.0d, manual, 0.0d, 92);
                }
                // Listeners are notified once, after all samples for this press have been added.
                monitor3.notifyChanged();
            }
            Toast.makeText((MainActivity) host2.activity, "Indoor point saved", 0).show();
            return true;
        }
    }
}
