package app.brabevik;

import java.util.HashMap;
import java.util.HashSet;

/**
 * minLevel and maxLevel start at 0, not at extreme values.
 */
public final class CellStats {
    public int cellCount = 0;
    public int changes = 0;
    public double minLevel, maxLevel;
    public int sampleCount = 0;
    public final HashSet pcis = new HashSet();
    public final HashMap pairs = new HashMap();
}
