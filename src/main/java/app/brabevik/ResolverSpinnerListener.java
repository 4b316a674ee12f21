package app.brabevik;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.brabevik.MainActivity;

import java.util.List;

/**
 * Provider spinner of the report settings form: when another AI provider is picked, the key hint,
 * the model fields and the cost note are fitted to it.
 */
public final class ResolverSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final List providers;
    public final EditText customModelText;
    public final ActivityHost host;
    public final EditText keyText;
    public final Spinner modelSpinner;
    public final TextView costView;

    public ResolverSpinnerListener(List providers, EditText customModelText, ActivityHost host, EditText keyText, Spinner modelSpinner, TextView costView) {
        this.providers = providers;
        this.customModelText = customModelText;
        this.host = host;
        this.keyText = keyText;
        this.modelSpinner = modelSpinner;
        this.costView = costView;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner lists the providers in the order of providers, so the position picks the id.
        String provider = (String) this.providers.get(position);
        MainActivity.updateProviderHints(this.keyText, this.host, this.customModelText, this.modelSpinner, this.costView, provider);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
