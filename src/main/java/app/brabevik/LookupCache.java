/*
 * Wraps a single untyped HashMap for callers to share as a cache.
 */
package app.brabevik;

import java.util.HashMap;

public final class LookupCache {
    public final HashMap map = new HashMap<>();
}
