// A stand-in for the live-compare relay, written from the app's callers
// (CellAnalysis2.postDualLiveRequest, from UiDispatch kinds 0 and 3, started by PeerChatTick in
// the dialog of SettingsAction 22): POST {base}/cmp_push with {code, device, tech, bigLabel,
// big, ids} keeps that phone's latest reading under the shared code; POST {base}/cmp_pull with
// {code, device} answers {"peers": [{device, tech, bigLabel, big, ids, ageMs}]} with the other
// phones of that code. Everything is kept in memory. Point the "duallive_base_url" setting
// (SharedPreferences "brabevik") at baseUrl().
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RelayStandIn extends StandIn {
    /** Latest push of each phone: code -> device -> the pushed fields and "time" (epoch ms). */
    private final Map<String, Map<String, Map<String, Object>>> rooms = new LinkedHashMap<>();

    private RelayStandIn() {
    }

    public static RelayStandIn start() {
        RelayStandIn s = new RelayStandIn();
        s.listen();
        return s;
    }

    /** A copy of the latest push of each phone under that code, by device. */
    public synchronized Map<String, Map<String, Object>> peers(String code) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        Map<String, Map<String, Object>> room = rooms.get(code);
        if (room != null) for (Map.Entry<String, Map<String, Object>> e : room.entrySet()) out.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        return out;
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        Map<String, Object> body = asObject(readJson(exchange));
        String action = exchange.getRequestURI().getPath().replaceFirst("^/", "");
        String code = string(body, "code");
        String device = string(body, "device");
        if (!exchange.getRequestMethod().equals("POST") || !(action.equals("cmp_push") || action.equals("cmp_pull"))) {
            send(exchange, 404, obj("ok", false, "error", "unknown action: " + action));
            return;
        }
        if (code.isBlank()) {
            send(exchange, 400, obj("ok", false, "error", "missing code"));
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (this) {
            Map<String, Map<String, Object>> room = rooms.computeIfAbsent(code, k -> new LinkedHashMap<>());
            if (action.equals("cmp_push")) {
                room.put(device, obj("device", device, "tech", string(body, "tech"), "bigLabel", string(body, "bigLabel"),
                    "big", string(body, "big"), "ids", string(body, "ids"), "time", now));
                send(exchange, 200, obj("ok", true, "code", code, "phones", room.size()));
                return;
            }
            List<Object> peers = new ArrayList<>();
            for (Map<String, Object> p : room.values()) {
                if (p.get("device").equals(device)) continue;
                peers.add(obj("device", p.get("device"), "tech", p.get("tech"), "bigLabel", p.get("bigLabel"),
                    "big", p.get("big"), "ids", p.get("ids"), "ageMs", now - (Long) p.get("time")));
            }
            send(exchange, 200, obj("ok", true, "code", code, "peers", peers));
        }
    }
}
