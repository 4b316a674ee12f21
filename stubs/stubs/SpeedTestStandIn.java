// A stand-in for the speed-test server, written from the app's callers (TransferTask: GET
// /__down?bytes=N and a chunked POST to /__up; CellAnalysis2.measureLatency: GET
// /__down?bytes=0). It serves N zero bytes and reads and counts what is uploaded. Point the
// "speedtest_base_url" setting (SharedPreferences "brabevik") at baseUrl().
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

public final class SpeedTestStandIn extends StandIn {
    private final AtomicLong downloaded = new AtomicLong();
    private final AtomicLong uploaded = new AtomicLong();
    private final AtomicLong requests = new AtomicLong();

    private SpeedTestStandIn() {
    }

    public static SpeedTestStandIn start() {
        SpeedTestStandIn s = new SpeedTestStandIn();
        s.listen();
        return s;
    }

    /** Bytes written to downloads so far (a download the client breaks off counts what was sent). */
    public long downloadedBytes() {
        return downloaded.get();
    }

    /** Bytes received by uploads so far. */
    public long uploadedBytes() {
        return uploaded.get();
    }

    /** Requests answered so far (downloads, including the bytes=0 pings, and uploads). */
    public long requests() {
        return requests.get();
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/__down")) {
            long n = 0;
            String query = exchange.getRequestURI().getQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("bytes=")) n = Long.parseLong(pair.substring(6));
                }
            }
            readBytes(exchange);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            if (n <= 0) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, n);
            byte[] buf = new byte[65536];
            try (OutputStream out = exchange.getResponseBody()) {
                long left = n;
                while (left > 0) {
                    int k = (int) Math.min(buf.length, left);
                    out.write(buf, 0, k);
                    downloaded.addAndGet(k);
                    left -= k;
                }
            } catch (IOException e) {
                // the client stops reading at its deadline and closes the connection
            }
        } else if (path.equals("/__up")) {
            byte[] buf = new byte[65536];
            long got = 0;
            try (InputStream in = exchange.getRequestBody()) {
                int k;
                while ((k = in.read(buf)) >= 0) {
                    uploaded.addAndGet(k);
                    got += k;
                }
            } catch (IOException e) {
                // the client may close before the body ends
                return;
            }
            send(exchange, 200, obj("received", got));
        } else {
            readBytes(exchange);
            send(exchange, 404, obj("error", "no such path: " + path));
        }
    }
}
