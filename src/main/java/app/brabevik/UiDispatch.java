/*
 * Packs one of eleven deferred actions into a Runnable: kind picks the branch in run(), and the
 * untyped slots first, second and third hold that branch's inputs, whose types and positions
 * differ by kind. Several branches do network or file work and then hand the result on to the main
 * thread. Kind 0 feeds kind 1 and kind 4 feeds kind 7; kind 5 passes its result to a
 * BackgroundTask, kind 6 to a TaskRunnable, and kind 9 posts a PingTask to the monitor's handler.
 * The other branches show a dialog, push a snapshot, write the session file or update a
 * CellMonitor. Any throwable that escapes a branch is rethrown unchanged.
 */
package app.brabevik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runnable whose action is selected by {@code kind}. */
public final class UiDispatch implements Runnable {
    /**
     * Selects the branch in run(): 0 to 9 have their own cases, and any other value runs the
     * default branch, which updates a CellMonitor.
     */
    public final int kind;
    /**
     * What first, second and third hold depends on kind, and each case casts them to its own
     * types. A constructor must therefore put every object in the slot that case reads, or run()
     * fails with a ClassCastException.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Builds the kind-1 dispatch that case 0 posts to the main looper, carrying the pull response
     * and the parsed peers.
     */
    public UiDispatch(PeersTextUpdater callback, JSONObject response, ArrayList<PeerEntry> peers) {
        this.kind = 1;
        this.first = callback;
        this.second = response;
        this.third = peers;
    }

    /**
     * The three general constructors differ only in parameter order and in which parameter is
     * typed String, and Java picks among them by the static argument types. This one applies when
     * no String-typed argument makes another overload more specific.
     */
    public UiDispatch(Object second, Object third, Object first, int kind) {
        this.kind = kind;
        this.second = second;
        this.third = third;
        this.first = first;
    }

    /**
     * Chosen when the third argument is a String, as in case 4's hand-off to kind 7: the list goes
     * to third, the activity to first and the file name to second.
     */
    public UiDispatch(Object third, Object first, String second, int kind) {
        this.kind = kind;
        this.third = third;
        this.first = first;
        this.second = second;
    }

    /**
     * Chosen when the second argument is a String and the third is not; that argument becomes
     * second, the first argument becomes third and the third becomes first.
     */
    public UiDispatch(Object third, String second, Object first, int kind) {
        this.kind = kind;
        this.third = third;
        this.second = second;
        this.first = first;
    }

    @Override public void run() {
        try {
            switch (kind) {
                case 0: {
                    // The object in first is cast to Function2 here and to PeersTextUpdater when
                    // it is posted on, so it must be both.
                    String code = (String) second;
                    Context ctx = (Context) third;
                    kotlin.jvm.functions.Function2 callback = (kotlin.jvm.functions.Function2) first;
                    // The code is trimmed and upper-cased with Locale.ROOT before sending, so "
                    // ab12 " is sent as "AB12".
                    JSONObject pull = CellAnalysis2.postDualLiveRequest(ctx, "cmp_pull", new JSONObject().put("code", kotlin.text.StringsKt.trim(code).toString().toUpperCase(Locale.ROOT)).put("device", CellAnalysis2.deviceModel(ctx)));
                    ArrayList<PeerEntry> list = new ArrayList<>();
                    // A null response or a missing peers array leaves the list empty, and the
                    // callback is still posted.
                    JSONArray arr = pull == null ? null : pull.optJSONArray("peers");
                    if (arr != null) {
                        int length = arr.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject o = arr.getJSONObject(i);
                            // Missing keys fall back to "?" for device, "-" for big, an empty
                            // string for the other text fields and 0 for ageMs.
                            String device = o.optString("device", "?");
                            Intrinsics.checkNotNullExpressionValue(device, "optString(...)");
                            String tech = o.optString("tech", "");
                            Intrinsics.checkNotNullExpressionValue(tech, "optString(...)");
                            String bigLabel = o.optString("bigLabel", "");
                            Intrinsics.checkNotNullExpressionValue(bigLabel, "optString(...)");
                            String big = o.optString("big", "-");
                            Intrinsics.checkNotNullExpressionValue(big, "optString(...)");
                            String ids = o.optString("ids", "");
                            Intrinsics.checkNotNullExpressionValue(ids, "optString(...)");
                            long ageMs = o.optLong("ageMs", 0L);
                            list.add(new PeerEntry(device, tech, bigLabel, big, ids, ageMs));
                        }
                    }
                    // Delivery goes through kind 1 posted to the main looper, so the callback runs
                    // on the main thread.
                    new Handler(Looper.getMainLooper()).post(new UiDispatch((PeersTextUpdater) callback, pull, list));
                    return;
                }
                case 1: {
                    kotlin.jvm.functions.Function2 callback = (kotlin.jvm.functions.Function2) first;
                    Intrinsics.checkNotNullParameter(callback, "$callback");
                    // The Boolean tells whether any response arrived. true with an empty list
                    // means a response came back but yielded no peer entries.
                    callback.invoke(((JSONObject) second) != null, (List) third);
                    return;
                }
                case 2: {
                    MainActivity activity = (MainActivity) third;
                    StatusMessage r = (StatusMessage) first;
                    String retry = (String) second;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    Intrinsics.checkNotNullParameter(r, "$r");
                    Intrinsics.checkNotNullParameter(retry, "$retry");
                    // The title comes from r.ok and the language flag. The message is r.text
                    // followed directly by retry, with no separator added.
                    new AlertDialog.Builder(activity).setTitle(r.ok ? CellAnalysis2.arabicUi ? "نجح الاختبار" : "Test OK" : CellAnalysis2.arabicUi ? "فشل الاختبار" : "Test failed").setMessage(r.text + retry).setPositiveButton(CellAnalysis2.arabicUi ? "حسناً" : "OK", null).show();
                    return;
                }
                case 3: {
                    MainActivity activity = (MainActivity) third;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    String code = (String) second;
                    Intrinsics.checkNotNullParameter(code, "$code");
                    LiveSnap snap = (LiveSnap) first;
                    // A null snapshot means there is nothing to push, so no request is sent.
                    if (snap == null) {
                        return;
                    }
                    // big is sent as its String.valueOf text. The code gets the same trim and
                    // upper-casing as in kind 0, so push and pull use the same key.
                    CellAnalysis2.postDualLiveRequest(activity, "cmp_push", new JSONObject().put("code", kotlin.text.StringsKt.trim(code).toString().toUpperCase(Locale.ROOT)).put("device", CellAnalysis2.deviceModel(activity)).put("tech", snap.tech).put("bigLabel", snap.bigLabel).put("big", String.valueOf(snap.big)).put("ids", snap.ids));
                    return;
                }
                case 4: {
                    MainActivity activity = (MainActivity) third;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    Uri uri = (Uri) first;
                    Intrinsics.checkNotNullParameter(uri, "$uri");
                    String nm = (String) second;
                    Intrinsics.checkNotNullParameter(nm, "$nm");
                    ArrayList<SignalSample2> arrayList = null;
                    // Any exception while opening, reading or parsing leaves arrayList null, and
                    // so does a null stream from the resolver; kind 7 reports both as an
                    // unreadable file.
                    try {
                        InputStream input = activity.getContentResolver().openInputStream(uri);
                        if (input != null) {
                            byte[] bytes;
                            try {
                                // closeFinally closes the stream on both paths. On a read failure
                                // it receives that throwable, which is then rethrown as the
                                // primary exception.
                                bytes = kotlin.io.ByteStreamsKt.readBytes(input);
                            } catch (Throwable th) {
                                kotlin.io.CloseableKt.closeFinally(input, th);
                                throw th;
                            }
                            kotlin.io.CloseableKt.closeFinally(input, null);
                            Context applicationContext = activity.getApplicationContext();
                            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                            arrayList = CellAnalysis2.parseLogRecords(applicationContext, bytes);
                        }
                    } catch (Exception e) {
                        arrayList = null;
                    }
                    // The result goes to kind 7 on the UI thread, with the list in third, the
                    // activity in first and the name in second.
                    activity.runOnUiThread(new UiDispatch(arrayList, activity, nm, 7));
                    return;
                }
                case 5: {
                    String st = (String) third;
                    String path = (String) second;
                    Intrinsics.checkNotNullParameter(path, "$nm");
                    MainActivity activity = (MainActivity) first;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    DriveTestReport report = null;
                    try {
                        // Parse and detection failures are swallowed. A null report keeps
                        // the empty list as the cell list, and detection runs only on a parsed report.
                        report = CellAnalysis2.parseLog(path, st);
                    } catch (Exception e) {
                    }
                    List cells = kotlin.collections.CollectionsKt.emptyList();
                    if (report != null) {
                        try {
                            cells = CellDetector.detectCells(report);
                        } catch (Exception e) {
                        }
                    }
                    // BackgroundTask receives the possibly null report and the cell list, which
                    // stays empty when parsing or detection failed.
                    activity.runOnUiThread(new BackgroundTask(report, activity, cells, path));
                    return;
                }
                case 6: {
                    kotlin.jvm.functions.Function0 task = (kotlin.jvm.functions.Function0) second;
                    Intrinsics.checkNotNullParameter(task, "$task");
                    Activity activity = (MainActivity) third;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    kotlin.jvm.functions.Function1 done = (kotlin.jvm.functions.Function1) first;
                    Intrinsics.checkNotNullParameter(done, "$done");
                    String text;
                    try {
                        // An Exception from task becomes text built from "Error: " and its
                        // message, so done receives a String instead of the exception.
                        text = (String) task.invoke();
                    } catch (Exception e) {
                        text = ViewUtilsKt.concatTwo("Error: ", e.getMessage());
                    }
                    // A TaskRunnable with kind 3 delivers the text to done on the UI thread.
                    activity.runOnUiThread(new TaskRunnable(done, text, 3));
                    return;
                }
                case 7: {
                    List parsed = (List) third;
                    MainActivity activity = (MainActivity) first;
                    String nm = (String) second;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    Intrinsics.checkNotNullParameter(nm, "$nm");
                    // Null means kind 4 could not read the file; an empty list means the file was
                    // read but held no events.
                    if (parsed == null) {
                        Toast.makeText(activity, "Could not read the file.", 1).show();
                        return;
                    } else if (parsed.isEmpty()) {
                        Toast.makeText(activity, "No RRC/NAS messages found in ".concat(nm), 1).show();
                        return;
                    } else {
                        String capturingErr;
                        // The capturing check and the event replacement happen under one lock on
                        // SignallingCapture.INSTANCE. Code that takes the same lock cannot start a
                        // capture between them.
                        synchronized (SignallingCapture.INSTANCE) {
                            if (SignallingCapture.capturing) {
                                capturingErr = "Stop the live RRC capture first.";
                            } else {
                                SignallingCapture.clear();
                                SignallingCapture.reviewIndex = -1;
                                SignallingCapture.reviewTime = -1L;
                                // After the list is cleared and the review index and time are
                                // reset to -1, events are added in the order sortedWith returns for
                                // parsed with KeyComparator(20).
                                for (SignalSample2 ev : (List<SignalSample2>) kotlin.collections.CollectionsKt.sortedWith(parsed, new KeyComparator(20))) {
                                    SignallingCapture.addEvent(ev);
                                }
                                SignallingCapture.lastError = null;
                                SignallingCapture.statusText = "Reviewing: " + nm;
                                capturingErr = null;
                            }
                        }
                        // Toasts are shown only after the lock has been released.
                        if (capturingErr != null) {
                            Toast.makeText(activity, capturingErr, 1).show();
                            return;
                        }
                        // Views are refreshed only after the events are loaded. A null sigView
                        // throws here rather than being skipped.
                        activity.selectTab(4);
                        MessageListView messageListView = activity.sigView;
                        if (messageListView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("sigView");
                            throw null;
                        }
                        messageListView.applyFilter();
                        activity.updateSignalControls();
                        // Example: 250 parsed events from log.txt give the toast "Reviewing
                        // log.txt: 250 messages".
                        Toast.makeText(activity, "Reviewing " + nm + ": " + parsed.size() + " messages", 1).show();
                        return;
                    }
                }
                case 8: {
                    CellMonitor monitor = (CellMonitor) second;
                    Intrinsics.checkNotNullParameter(monitor, "this$0");
                    List<TrackPoint> t = (List<TrackPoint>) third;
                    Intrinsics.checkNotNullParameter(t, "$t");
                    List<MapMark> m = (List<MapMark>) first;
                    Intrinsics.checkNotNullParameter(m, "$m");
                    try {
                        // Writes to session.tmp and renames it to session.txt only after the
                        // writer is closed, so session.txt is replaced only by a fully written
                        // file.
                        File output = new File(monitor.context.getFilesDir(), "session.tmp");
                        Charset charset = kotlin.text.Charsets.UTF_8;
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(output), charset), 8192);
                        try {
                            // All track points are written before any marks, each on its own line.
                            for (TrackPoint p : t) {
                                // Track lines hold P plus 11 tab-separated fields. Mark lines hold
                                // M plus 7, with the text fields passed through CellMonitor.sanitizeField.
                                writer.write("P\t" + p.lat + '\t' + p.lon + '\t' + p.alt + '\t' + p.timeMs + '\t' + p.pci + '\t' + p.rsrp + '\t' + p.rsrq + '\t' + p.sinr + '\t' + p.gen + '\t' + p.band + '\t' + p.newSegment + '\n');
                            }
                            for (MapMark mk : m) {
                                writer.write("M\t" + mk.lat + '\t' + mk.lon + '\t' + CellMonitor.sanitizeField(mk.time) + '\t' + mk.type + '\t' + CellMonitor.sanitizeField(mk.label) + '\t' + CellMonitor.sanitizeField(mk.title) + '\t' + CellMonitor.sanitizeField(mk.detail) + '\n');
                            }
                        } catch (Throwable th) {
                            kotlin.io.CloseableKt.closeFinally(writer, th);
                            throw th;
                        }
                        kotlin.io.CloseableKt.closeFinally(writer, null);
                        output.renameTo(new File(monitor.context.getFilesDir(), "session.txt"));
                        return;
                    } catch (Exception e) {
                        // A failure before the rename leaves any existing session.txt untouched,
                        // and it is not reported.
                        return;
                    }
                }
                case 9: {
                    CellMonitor monitor = (CellMonitor) second;
                    Intrinsics.checkNotNullParameter(monitor, "this$0");
                    // measureLatency's pair gives ping first and jitter second, both read as
                    // doubles through Number.
                    kotlin.Pair latency = CellAnalysis2.measureLatency();
                    final double ping = ((Number) latency.getFirst()).doubleValue();
                    final double jitter = ((Number) latency.getSecond()).doubleValue();
                    Handler handler = monitor.handler;
                    // The Location in third and the CellRecord in first are passed, together with
                    // the measured values, to a PingTask run on the monitor's handler.
                    PingTask pingTask = new PingTask(monitor, ping, jitter, (Location) third, (CellRecord) first);
                    handler.post(pingTask);
                    return;
                }
                default: {
                    CellMonitor monitor = (CellMonitor) third;
                    Intrinsics.checkNotNullParameter(monitor, "this$0");
                    String msg = (String) second;
                    Intrinsics.checkNotNullParameter(msg, "$msg");
                    // lastLabel always takes msg, but alertUri changes only for a non-null uri, so
                    // a null keeps the previous one; notifyChanged runs after both.
                    monitor.lastLabel = msg;
                    Uri uri = (Uri) first;
                    if (uri != null) {
                        monitor.alertUri = uri;
                    }
                    monitor.notifyChanged();
                    return;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns. The throw keyword lets the compiler treat the catch as
            // ending run(), and the caught throwable propagates with its original type.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable T is erased, so it does no runtime check, and the original
        // throwable is thrown as is, whether checked or not.
        throw (T) thrown;
    }
}
