// A stand-in for the user's Drive upload web app, written from the app's callers
// (CellAnalysis2.postToDrive, uploadPartToDrive, uploadRecordingToDrive): a JSON POST of
// {token, name, mimeType, data (Base64)} to the "drive_url" setting. It keeps each file it is
// sent in memory and answers {"ok": true}, or {"ok": false, "error": text} when the token or
// the data is missing. Point "drive_url" (SharedPreferences "brabevik") at baseUrl().
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DriveStandIn extends StandIn {
    /** One file as it was uploaded: its name, MIME type, decoded content and the token sent. */
    public static final class StoredFile {
        public final String name;
        public final String mimeType;
        public final byte[] data;
        public final String token;

        StoredFile(String name, String mimeType, byte[] data, String token) {
            this.name = name;
            this.mimeType = mimeType;
            this.data = data;
            this.token = token;
        }
    }

    private final Map<String, StoredFile> files = new LinkedHashMap<>();

    private DriveStandIn() {
    }

    public static DriveStandIn start() {
        DriveStandIn s = new DriveStandIn();
        s.listen();
        return s;
    }

    /** The files received so far, by name (a file sent again under a name replaces it). */
    public synchronized Map<String, StoredFile> files() {
        return new LinkedHashMap<>(files);
    }

    /** The stored file of that name, or null. */
    public synchronized StoredFile file(String name) {
        return files.get(name);
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        Object json = readJson(exchange);
        if (!exchange.getRequestMethod().equals("POST") || json == null) {
            send(exchange, 200, obj("ok", false, "error", "expected a JSON POST"));
            return;
        }
        Map<String, Object> body = asObject(json);
        String token = string(body, "token");
        String name = string(body, "name");
        if (token.isBlank()) {
            send(exchange, 200, obj("ok", false, "error", "missing token"));
            return;
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(string(body, "data"));
        } catch (IllegalArgumentException e) {
            send(exchange, 200, obj("ok", false, "error", "data is not Base64"));
            return;
        }
        if (name.isBlank()) {
            send(exchange, 200, obj("ok", false, "error", "missing name"));
            return;
        }
        synchronized (this) {
            files.put(name, new StoredFile(name, string(body, "mimeType"), data, token));
        }
        send(exchange, 200, obj("ok", true, "name", name, "bytes", data.length));
    }
}
