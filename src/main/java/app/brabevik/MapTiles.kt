package app.brabevik

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import java.net.HttpURLConnection
import java.net.URL

/** OpenStreetMap tiles as the background of the PDF route maps. */
object MapTiles {
    private const val TILE_URL = "https://tile.openstreetmap.org/%d/%d/%d.png"
    private const val MAX_TILES = 24

    /** Tiles fetched in this process, by "z/x/y"; a null value marks a tile that could not be fetched. */
    private val cache = HashMap<String, Bitmap?>()

    private fun tileX(lon: Double, z: Int): Double = (lon + 180.0) / 360.0 * (1 shl z)

    private fun tileY(lat: Double, z: Int): Double {
        val r = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
        return (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * (1 shl z)
    }

    private fun tileLon(x: Int, z: Int): Double = x.toDouble() / (1 shl z) * 360.0 - 180.0

    private fun tileLat(y: Int, z: Int): Double {
        val n = Math.PI - 2.0 * Math.PI * y / (1 shl z)
        return Math.toDegrees(Math.atan(Math.sinh(n)))
    }

    private fun fetch(z: Int, x: Int, y: Int): Bitmap? {
        val key = "$z/$x/$y"
        synchronized(cache) { if (cache.containsKey(key)) return cache[key] }
        var conn: HttpURLConnection? = null
        val bmp = try {
            conn = URL(String.format(java.util.Locale.US, TILE_URL, z, x, y)).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            // The tile servers' usage policy asks for an identifying agent.
            conn.setRequestProperty("User-Agent", "BrabeVik drive-test report")
            if (conn.responseCode == 200) conn.inputStream.use { BitmapFactory.decodeStream(it) } else null
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
        synchronized(cache) { cache[key] = bmp }
        return bmp
    }

    /**
     * Draws the tiles that cover west..east / south..north into frame, placing each tile corner with
     * the report's own projection (lonToX, latToY), so tiles and track line up. The zoom is the
     * highest at which the area needs no more than 24 tiles. True when at least one tile was drawn.
     */
    @JvmStatic
    fun drawBackground(canvas: Canvas, frame: RectF, west: Double, east: Double, south: Double, north: Double,
                       lonToX: (Double) -> Float, latToY: (Double) -> Float): Boolean {
        if (west.isNaN() || east.isNaN() || south.isNaN() || north.isNaN() || east <= west || north <= south) return false
        var z = 18
        while (z > 1) {
            val nx = Math.floor(tileX(east, z)).toInt() - Math.floor(tileX(west, z)).toInt() + 1
            val ny = Math.floor(tileY(south, z)).toInt() - Math.floor(tileY(north, z)).toInt() + 1
            if (nx * ny <= MAX_TILES) break
            z--
        }
        val x0 = Math.floor(tileX(west, z)).toInt()
        val x1 = Math.floor(tileX(east, z)).toInt()
        val y0 = Math.floor(tileY(north, z)).toInt()
        val y1 = Math.floor(tileY(south, z)).toInt()
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        var drawn = false
        canvas.save()
        canvas.clipRect(frame)
        for (x in x0..x1) {
            for (y in y0..y1) {
                val bmp = fetch(z, x, y) ?: continue
                val dst = RectF(lonToX(tileLon(x, z)), latToY(tileLat(y, z)), lonToX(tileLon(x + 1, z)), latToY(tileLat(y + 1, z)))
                canvas.drawBitmap(bmp, null, dst, paint)
                drawn = true
            }
        }
        canvas.restore()
        return drawn
    }
}
