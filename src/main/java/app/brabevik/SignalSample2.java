/*
 * Holds one signal sample: time, active flag, channel, label, count, duration, and hex and meta
 * strings. A summary is computed lazily by DiagnosticTask(3, this) on first access. A volatile
 * text field starts empty and is replaced only through setText.
 */
package app.brabevik;

public final class SignalSample2 {

    public volatile Object cache;
    public final long time;
    public final boolean active;
    public final String channel;
    public final String label;
    public final int count;
    public final long duration;
    public final String hex;
    public final String meta;
    /**
     * LazyKt.lazy defaults to synchronized initialisation, so the summary is computed at most
     * once, even with concurrent readers.
     */
    public final kotlin.Lazy summary;
    public volatile String text;

    /**
     * Null for chan, name, hex or meta throws from Intrinsics.checkNotNullParameter before any
     * field is set.
     */
    public SignalSample2(long time, boolean active, String chan, String name, int count, long duration, String hex, String meta) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(chan, "chan");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hex, "hex");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(meta, "meta");
        this.time = time;
        this.active = active;
        this.channel = chan;
        this.label = name;
        this.count = count;
        this.duration = duration;
        this.hex = hex;
        this.meta = meta;
        this.summary = kotlin.LazyKt.lazy(new DiagnosticTask(3, this));
        this.text = "";
    }

    /**
     * Null is rejected. The volatile field makes a new text visible to other threads reading it.
     */
    public final void setText(String text) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "<set-?>");
        this.text = text;
    }
}
