// A stand-in for the licence server, written from the app's callers
// (CellAnalysis2.postLicenseRequest, LicenseActivator, the licence dialog in MainActivity and
// TaskRunnable kind 4): POST {base}/{action} with a JSON body. It ALWAYS refuses, whatever it
// is sent, with the answer the app reads: {"ok": false, "validUntil": 0, "message": text}.
// Point the "license_base_url" setting (SharedPreferences "brabevik") at baseUrl().
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LicenseStandIn extends StandIn {
    private final List<String> actions = Collections.synchronizedList(new ArrayList<>());

    private LicenseStandIn() {
    }

    public static LicenseStandIn start() {
        LicenseStandIn s = new LicenseStandIn();
        s.listen();
        return s;
    }

    /** The actions (paths without the leading slash) asked so far, in order. */
    public List<String> actions() {
        synchronized (actions) {
            return new ArrayList<>(actions);
        }
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        readBytes(exchange);
        String action = exchange.getRequestURI().getPath().replaceFirst("^/", "");
        actions.add(action);
        send(exchange, 200, obj("ok", false, "validUntil", 0,
            "message", "refused: this local licence server accepts no key (action \"" + action + "\")"));
    }
}
