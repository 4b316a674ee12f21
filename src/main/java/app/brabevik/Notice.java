/*
 * Immutable notice with an optional tag, an integer level, a title and a detail; title and detail
 * must be non-null.
 */
package app.brabevik;

import kotlin.jvm.internal.Intrinsics;

public final class Notice {
    public final String tag;
    public final int level;
    public final String title, detail;

    public Notice(String tag, int level, String title, String detail) {
        // Both checks throw at construction when title or detail is null; tag is not checked.
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(detail, "detail");
        this.tag = tag;
        this.level = level;
        this.title = title;
        this.detail = detail;
    }
}
