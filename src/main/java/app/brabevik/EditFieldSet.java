/*
 * Holds the three text inputs of one entry row (name, host and port) together with that row's id,
 * so callers can read or fill the row as one unit.
 */
package app.brabevik;

import android.widget.EditText;
import android.widget.LinearLayout;

public final class EditFieldSet {
    public final EditText nameField;
    public final EditText hostField;
    public final EditText portField;
    public final Integer rowId;

    public EditFieldSet(EditText nameField, EditText hostField, EditText portField, LinearLayout layout, Integer rowId) {
        this.nameField = nameField;
        this.hostField = hostField;
        this.portField = portField;
        this.rowId = rowId;
    }
}
