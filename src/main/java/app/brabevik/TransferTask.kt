/*
 * Measures network throughput by running transfers against a speed-test server until a shared
 * System.nanoTime deadline. Every byte read or written is added to an AtomicLong, so several
 * instances can share one counter. Mode 0 downloads and any other value uploads. A failed request
 * pauses 200 ms and retries until the deadline.
 */
package app.brabevik

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong

class TransferTask(val deadlineNanos: Long, val totalBytes: AtomicLong,
                   val mode: Int) : Runnable {
    override fun run() {
        if (mode == 0) { // download
            val buf = ByteArray(65536)
            // A new request opens whenever a 25,000,000-byte response ends or a request fails, so
            // data keeps flowing until the deadline.
            while (System.nanoTime() < deadlineNanos) {
                try {
                    val conn = (URL(speedTestBaseUrl() + "/__down?bytes=25000000")
                        .openConnection() as HttpURLConnection).apply {
                        connectTimeout = 4000; readTimeout = 4000
                    }
                    try { conn.inputStream.use { inp ->
                        while (System.nanoTime() < deadlineNanos) {
                            val n = inp.read(buf)
                            // End of stream ends only this response, and the outer loop then
                            // reconnects.
                            if (n < 0) break
                            totalBytes.addAndGet(n.toLong())
                        }
                    } } finally { conn.disconnect() }
                } catch (e: Exception) { try { Thread.sleep(200) } catch (ie: InterruptedException) {} }
            }
        } else {        // upload
            val buf = ByteArray(65536)
            while (System.nanoTime() < deadlineNanos) {
                try {
                    val conn = (URL(speedTestBaseUrl() + "/__up")
                        .openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"; doOutput = true
                        connectTimeout = 4000; readTimeout = 4000
                        // Chunked streaming sends each 64 KiB write without buffering the whole
                        // body, so the total counts bytes handed to the stream.
                        setChunkedStreamingMode(65536)
                    }
                    try { conn.outputStream.use { out ->
                        while (System.nanoTime() < deadlineNanos) {
                            // The same zero-filled buffer is sent each time.
                            out.write(buf); totalBytes.addAndGet(buf.size.toLong())
                        }
                    } } finally { conn.disconnect() }
                } catch (e: Exception) { try { Thread.sleep(200) } catch (ie: InterruptedException) {} }
            }
        }
    }

    companion object {
        /**
         * Root of the speed-test server: the "speedtest_base_url" setting (SharedPreferences
         * "brabevik" of the running application), else https://speed.cloudflare.com.
         */
        @JvmStatic
        fun speedTestBaseUrl(): String {
            val saved = android.app.ActivityThread.currentApplication()?.getSharedPreferences("brabevik", 0)
                ?.getString("speedtest_base_url", "")?.trim() ?: ""
            // Trailing slashes are removed so that the appended paths begin with exactly one
            // slash.
            return if (saved.isBlank()) "https://speed.cloudflare.com" else saved.trimEnd('/')
        }
    }
}
