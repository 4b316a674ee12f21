/*
 * Carries an index, a note and a payload kept as Object, which one constructor fills with a List
 * and the other with a String.
 */
package app.brabevik;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Annotation {
    public final int index;
    public final String note;
    public final Object payload;

    public Annotation(int index, String note, List payload) {
        Intrinsics.checkNotNullParameter(note, "note");
        this.payload = payload;
        this.index = index;
        this.note = note;
    }

    /**
     * Unlike the List constructor, this one skips the non-null check on note.
     */
    public Annotation(int index, String note, String payload) {
        this.index = index;
        this.note = note;
        this.payload = payload;
    }
}
