/*
 * Holds two mutable lists, rows and rowsBackup, both empty when created.
 */
package app.brabevik;

import java.util.ArrayList;

public final class SampleLists {
    public final ArrayList rows = new ArrayList();
    public final ArrayList rowsBackup = new ArrayList();
}
