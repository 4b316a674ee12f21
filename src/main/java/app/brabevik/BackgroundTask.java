/*
 * Runs one of two jobs, picked by the constructor that was used. Mode 0 checks a loaded recording
 * and its list of unusual places. It shows a toast when the recording is null or the list is
 * empty, and otherwise opens the first place through the activity. Mode 1 posts progress text to
 * the monitor's handler and measures latency. It then counts bytes with four download threads and
 * three upload threads; each group shares one AtomicLong and stops at a six-second deadline.
 * Finally it posts a SpeedTestTask carrying the result, and checked exceptions from the blocking
 * joins leave run unchanged through sneakyThrow.
 */
package app.brabevik;

import android.location.Location;
import android.os.Handler;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** Mode 0 reports the unusual places of a recording; mode 1 runs a speed test and posts the result. */
public final class BackgroundTask implements Runnable {
    /**
     * Speed-test mode: the location, network name and cell snapshot are only carried through and
     * handed to the SpeedTestTask posted at the end.
     */
    public BackgroundTask(CellMonitor cellMonitor, Location location, String str, CellRecord cellSnapshot) {
        this.mode = 1;
        this.context = cellMonitor;
        this.arg = location;
        this.name = str;
        this.extra = cellSnapshot;
    }

    /**
     * Mode 0: a null recording means the file was not a BrabeVik recording.
     */
    public BackgroundTask(DriveTestReport recording, MainActivity mainActivity, List list, String str) {
        this.mode = 0;
        this.context = recording;
        this.arg = mainActivity;
        this.extra = list;
        this.name = str;
    }

    /**
     * Holds the MainActivity in mode 0 and the Location in mode 1; the same slot is cast
     * differently per mode.
     */
    public final Object arg;

    /**
     * Holds the recording in mode 0 and the CellMonitor in mode 1.
     */
    public final Object context;

    /**
     * Holds the list of places in mode 0 and the CellRecord snapshot in mode 1.
     */
    public final Object extra;

    public final String name;

    @Override
    public final void run() {
        try {
            Object context = this.context;
            Object extra = this.extra;
            Object arg = this.arg;
            // Any mode other than 0 takes the speed-test branch.
            switch (this.mode) {
                case 0: {
                    int i = MainActivity.INITIAL_STATE;
                    MainActivity activity = (MainActivity) arg;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    List list = (List) extra;
                    Intrinsics.checkNotNullParameter(list, "$list");
                    String nm = name;
                    Intrinsics.checkNotNullParameter(nm, "$nm");
                    // The null check comes first, so an empty list only matters for a real
                    // recording.
                    if ((DriveTestReport) context == null) {
                        Toast.makeText(activity, "This file is not a BrabeVik recording.", 1).show();
                    } else if (list.isEmpty()) {
                        Toast.makeText(activity, "No unusual places in this recording.", 1).show();
                    } else {
                        // Starts the review at index 0 of the list.
                        activity.reviewUnusualPlace(0, nm, list);
                    }
                    return;
                }
                default: {
                    CellMonitor monitor = (CellMonitor) context;
                    Intrinsics.checkNotNullParameter(monitor, "this$0");
                    String net = name;
                    Intrinsics.checkNotNullParameter(net, "$net");
                    // All UI text is posted through the handler rather than set directly, since
                    // this branch blocks for more than twelve seconds in the joins below.
                    Handler handler = monitor.handler;
                    handler.post(new LicenseCheckTask(monitor, "Speed test: ping...", 8));
                    kotlin.Pair latency = CellAnalysis2.measureLatency();
                    double pingMs = ((Number) latency.getFirst()).doubleValue();
                    double jitterMs = ((Number) latency.getSecond()).doubleValue();
                    handler.post(new LicenseCheckTask(monitor, "Speed test: download...", 8));
                    AtomicLong got = new AtomicLong(0L);
                    long t0 = System.nanoTime();
                    // 6,000,000,000 ns is 6 s after t0, and every download thread receives this
                    // same deadline.
                    long deadline = 6000000000L + t0;
                    // The range only sets the thread count: 1..4 gives four threads, and the
                    // values themselves are discarded.
                    kotlin.ranges.IntProgression range = new kotlin.ranges.IntRange(1, 4);
                    ArrayList downThreads = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(range, 10));
                    kotlin.collections.IntIterator rangeIt = range.iterator();
                    while (rangeIt.hasNext()) {
                        rangeIt.nextInt();
                        // Every thread adds into the shared got counter, so got ends up holding
                        // the total bytes of all four.
                        Thread thread = new Thread(new TransferTask(deadline, got, 0));
                        thread.start();
                        downThreads.add(thread);
                    }
                    // Joins every thread before reading got, so the total covers the whole window.
                    for (Thread thread : (ArrayList<Thread>) downThreads) {
                        thread.join();
                    }
                    // Throughput is computed from the combined byte count and the start time t0.
                    double downMbps = CellAnalysis2.throughputMbps(got.get(), t0);
                    handler.post(new LicenseCheckTask(monitor, "Speed test: upload...", 8));
                    AtomicLong sent = new AtomicLong(0L);
                    long t0b = System.nanoTime();
                    long deadline2 = 6000000000L + t0b;
                    // Upload uses three threads (1..3), a fresh counter and a new six-second
                    // deadline measured from t0b.
                    kotlin.ranges.IntProgression range2 = new kotlin.ranges.IntRange(1, 3);
                    ArrayList upThreads = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(range2, 10));
                    kotlin.collections.IntIterator rangeIt2 = range2.iterator();
                    while (rangeIt2.hasNext()) {
                        rangeIt2.nextInt();
                        Thread thread = new Thread(new TransferTask(deadline2, sent, 1));
                        thread.start();
                        upThreads.add(thread);
                    }
                    for (Thread thread : (ArrayList<Thread>) upThreads) {
                        thread.join();
                    }
                    double upMbps = CellAnalysis2.throughputMbps(sent.get(), t0b);
                    // Constructor order is download, upload, ping, jitter.
                    SpeedResult2 result = new SpeedResult2(downMbps, upMbps, pingMs, jitterMs);
                    handler.post(new SpeedTestTask(monitor, result, (Location) arg, net, (CellRecord) extra));
                    return;
                }
            }
        } catch (Throwable thrown) {
            // InterruptedException from join, and any other throwable, propagates as is without
            // wrapping.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, including checked ones such as InterruptedException, unchanged. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * 0 selects the recording check and anything else the speed test; only the constructors set
     * it.
     */
    public final int mode;
}
