/*
 * Insertion-ordered map with String keys that also carries a fixed label and enabled flag. Each
 * lookup and removal override checks the key's type first, so a non-String key gets null, false or
 * the given default without reaching the map; for example get(5) returns null.
 */
package app.brabevik;

import java.util.LinkedHashMap;

public final class StringKeyMap extends LinkedHashMap<String, Object> {
    public final String label;
    public final boolean enabled;

    @Override
    public final Object remove(Object obj) {
        if (!(obj instanceof String)) {
            return null;
        }
        return super.remove((String) obj);
    }

    @Override
    public final boolean remove(Object obj, Object obj2) {
        if (!(obj instanceof String)) {
            return false;
        }
        return super.remove((String) obj, obj2);
    }

    public StringKeyMap(String label, boolean enabled) {
        this.label = label;
        this.enabled = enabled;
    }

    @Override
    public final boolean containsKey(Object obj) {
        if (!(obj instanceof String)) {
            return false;
        }
        return super.containsKey((String) obj);
    }

    @Override
    public final Object get(Object obj) {
        if (!(obj instanceof String)) {
            return null;
        }
        return super.get((String) obj);
    }

    /**
     * Unlike get, a non-String key here returns the caller's default rather than null.
     */
    @Override
    public final Object getOrDefault(Object obj, Object obj2) {
        if (!(obj instanceof String)) {
            return obj2;
        }
        return super.getOrDefault((String) obj, obj2);
    }
}
