package app.brabevik;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

/**
 * "Save" of the KPI targets form: stores the seven targets as the "kpi_*" settings that the KPI
 * scorecard and the PDF reports read. A field that is not a whole number keeps the value the form
 * was opened with.
 */
public final class SaveTargetsListener implements DialogInterface.OnClickListener {
    public final SharedPreferences prefs;
    public final MainActivity activity;
    public final EditText rsrpField;
    public final KpiThresholds shown;
    public final EditText rsrpPctField;
    public final EditText sinrField;
    public final EditText sinrPctField;
    public final EditText handoverField;
    public final EditText pingPongField;
    public final EditText pingField;

    public SaveTargetsListener(SharedPreferences prefs, MainActivity activity, EditText rsrpField, KpiThresholds shown,
                               EditText rsrpPctField, EditText sinrField, EditText sinrPctField, EditText handoverField,
                               EditText pingPongField, EditText pingField) {
        this.prefs = prefs;
        this.activity = activity;
        this.rsrpField = rsrpField;
        this.shown = shown;
        this.rsrpPctField = rsrpPctField;
        this.sinrField = sinrField;
        this.sinrPctField = sinrPctField;
        this.handoverField = handoverField;
        this.pingPongField = pingPongField;
        this.pingField = pingField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        KpiThresholds shown = this.shown;
        this.prefs.edit()
                .putInt("kpi_rsrp", read(this.rsrpField, shown.rsrpDbm))
                .putInt("kpi_rsrp_pct", read(this.rsrpPctField, shown.rsrpPct))
                .putInt("kpi_sinr", read(this.sinrField, shown.sinrDb))
                .putInt("kpi_sinr_pct", read(this.sinrPctField, shown.sinrPct))
                .putInt("kpi_ho", read(this.handoverField, shown.handoversPerMin))
                .putInt("kpi_pp", read(this.pingPongField, shown.pingPongPct))
                .putInt("kpi_ping", read(this.pingField, shown.pingMs))
                .apply();
        Toast.makeText(this.activity, "KPI targets saved", Toast.LENGTH_SHORT).show();
    }

    private static int read(EditText field, int fallback) {
        Integer value = kotlin.text.StringsKt.toIntOrNull(kotlin.text.StringsKt.trim(field.getText().toString()).toString());
        return value != null ? value : fallback;
    }
}
