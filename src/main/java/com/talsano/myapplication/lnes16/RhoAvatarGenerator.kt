package com.talsano.myapplication.lnes16

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.facemesh.FaceMeshDetection
import com.google.mlkit.vision.facemesh.FaceMeshDetectorOptions
import java.io.File
import java.io.FileOutputStream

/**
 * Genera el avatar de ρ como UNA IMAGEN 2D (PNG en disco).
 *
 * Usa ML Kit: la malla facial corre **on-device**. Con los landmarks se dibuja un
 * **mesh de puntos azules brillantes** interconectado (triangulación) sobre la foto.
 */
object RhoAvatarGenerator {
    private const val AVATAR_FILE = "rho_avatar.png"

    private val MESH = Color.argb(200, 90, 220, 255)
    private val DOT = Color.argb(235, 180, 245, 255)

    fun avatarFile(context: Context): File = File(context.filesDir, AVATAR_FILE)
    /**
     * An empty file left by a failed write does not count as an existing avatar.
     */
    fun exists(context: Context): Boolean = avatarFile(context).let { it.exists() && it.length() > 0 }

    /** GENERA + guarda el PNG del avatar (NO lo sube). Devuelve null si falla. */
    fun generateAndSave(context: Context, face: Bitmap, points: List<LandmarkPoint>): File? {
        return try {
            val png = render(face, points)
            avatarFile(context).also { f -> FileOutputStream(f).use { png.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        } catch (_: Exception) { null }
    }

    /**
     * [jpegBytes] es la foto elegida por el usuario. La decodificamos, la reducimos si hace
     * falta, detectamos su malla con ML Kit y devolvemos el avatar dibujado sobre esa foto.
     * onResult con el bitmap, o null si no hay rostro/falla.
     */
    fun fromPhoto(jpegBytes: ByteArray, onResult: (Bitmap?) -> Unit) {
        try {
            val raw = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size) ?: return onResult(null)
            // Downscale preventivo: el lado mayor queda en 720 px como máximo.
            val maxSide = maxOf(raw.width, raw.height)
            // For example, 1440×1080 gives a scale of 0.5, producing 720×540.
            val scale = if (maxSide > 720) 720f / maxSide else 1f
            val bmp = if (scale < 1f)
                Bitmap.createScaledBitmap(raw, (raw.width * scale).toInt(), (raw.height * scale).toInt(), true)
            else raw
            val detector = FaceMeshDetection.getClient(
                FaceMeshDetectorOptions.Builder().setUseCase(FaceMeshDetectorOptions.FACE_MESH).build()
            )
            // The detector is closed on both success and failure, after onResult has been called.
            detector.process(InputImage.fromBitmap(bmp, 0))
                .addOnSuccessListener { faces ->
                    try {
                        if (faces.isEmpty()) return@addOnSuccessListener onResult(null)
                        // Only the first detected face is drawn. The z value is carried along but
                        // render ignores it.
                        val lm = faces[0].allPoints.map { LandmarkPoint(it.index, it.position.x, it.position.y, it.position.z) }
                        onResult(render(bmp, lm))
                    } catch (_: Exception) { onResult(null) } finally { detector.close() }
                }
                .addOnFailureListener { onResult(null); detector.close() }
        } catch (_: Exception) { onResult(null) }
    }

    fun render(face: Bitmap, points: List<LandmarkPoint>): Bitmap {
        val w = face.width
        val out = Bitmap.createBitmap(w, face.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val p = Paint().apply { isAntiAlias = true }
        p.colorFilter = PorterDuffColorFilter(Color.argb(150, 10, 30, 60), PorterDuff.Mode.SRC_OVER)
        canvas.drawBitmap(face, 0f, 0f, p)
        canvas.drawColor(Color.argb(90, 4, 12, 28))

        // Only indices 0..467 of the face mesh are kept. Triangle indices refer to positions in
        // this list, not to landmark indices.
        val pts = points.filter { it.index in 0..467 }.map { floatArrayOf(it.x, it.y) }
        // Fewer than 3 points cannot form a triangle, so only the darkened photo is returned.
        if (pts.size < 3) return out

        val tris = delaunay(pts)
        // For example, w = 720 gives a stroke of about 1.58 px, and it never goes below 1.2.
        val line = Paint().apply { isAntiAlias = true; color = MESH; strokeWidth = (w * 0.0022f).coerceAtLeast(1.2f); style = Paint.Style.STROKE }
        for (t in tris) {
            val a = pts[t[0]]; val b = pts[t[1]]; val c = pts[t[2]]
            canvas.drawLine(a[0], a[1], b[0], b[1], line)
            canvas.drawLine(b[0], b[1], c[0], c[1], line)
            canvas.drawLine(c[0], c[1], a[0], a[1], line)
        }
        // Nodos del mesh = los puntos de la malla facial.
        val dot = Paint().apply { isAntiAlias = true; color = DOT; style = Paint.Style.FILL }
        // For example, w = 720 gives a radius of about 2.88 px, and it never goes below 1.5.
        val r = (w * 0.004f).coerceAtLeast(1.5f)
        for (q in pts) canvas.drawCircle(q[0], q[1], r, dot)
        return out
    }

    /** Triangulación Bowyer–Watson (devuelve triángulos como tríos de índices). */
    private fun delaunay(pts: List<FloatArray>): List<IntArray> {
        val n = pts.size
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (q in pts) { minX = minOf(minX, q[0]); minY = minOf(minY, q[1]); maxX = maxOf(maxX, q[0]); maxY = maxOf(maxY, q[1]) }
        // Clamping to 1 keeps dmax above zero when all points share an x or y, so the
        // super-triangle never collapses.
        val dx = (maxX - minX).coerceAtLeast(1f)
        val dy = (maxY - minY).coerceAtLeast(1f)
        val dmax = maxOf(dx, dy)
        val mx = (minX + maxX) / 2f; val my = (minY + maxY) / 2f

        val v = ArrayList<FloatArray>(pts)
        // super-triángulo (índices n, n+1, n+2)
        v.add(floatArrayOf(mx - 20f * dmax, my - dmax))
        v.add(floatArrayOf(mx, my + 20f * dmax))
        v.add(floatArrayOf(mx + 20f * dmax, my - dmax))
        var tris = ArrayList<IntArray>()
        tris.add(intArrayOf(n, n + 1, n + 2))

        for (i in 0 until n) {
            val p = v[i]
            val bad = ArrayList<IntArray>()
            for (t in tris) {
                if (inCircumcircle(p, v[t[0]], v[t[1]], v[t[2]])) bad.add(t)
            }
            // arista de borde = no compartida entre triángulos "bad"
            val polygon = ArrayList<IntArray>()
            for (t in bad) {
                val edges = arrayOf(intArrayOf(t[0], t[1]), intArrayOf(t[1], t[2]), intArrayOf(t[2], t[0]))
                for (e in edges) {
                    var shared = false
                    for (o in bad) {
                        // Identity comparison skips the triangle itself. An edge found in another
                        // bad triangle is interior to the cavity and is dropped.
                        if (o === t) continue
                        if (hasEdge(o, e[0], e[1])) { shared = true; break }
                    }
                    if (!shared) polygon.add(e)
                }
            }
            // IntArray has no value equality, so this removes the exact instances collected in
            // bad.
            tris.removeAll(bad.toSet())
            // Each boundary edge of the cavity is joined to point i, which refills the hole.
            for (e in polygon) tris.add(intArrayOf(e[0], e[1], i))
        }
        // descartar triángulos que tocan el super-triángulo
        return tris.filter { it[0] < n && it[1] < n && it[2] < n }
    }

    private fun hasEdge(t: IntArray, u: Int, w: Int): Boolean {
        val es = arrayOf(intArrayOf(t[0], t[1]), intArrayOf(t[1], t[2]), intArrayOf(t[2], t[0]))
        for (e in es) if ((e[0] == u && e[1] == w) || (e[0] == w && e[1] == u)) return true
        return false
    }

    /** p dentro del circuncírculo de (a,b,c) — fórmula por determinante. */
    private fun inCircumcircle(p: FloatArray, a: FloatArray, b: FloatArray, c: FloatArray): Boolean {
        val ax = a[0] - p[0]; val ay = a[1] - p[1]
        val bx = b[0] - p[0]; val by = b[1] - p[1]
        val cx = c[0] - p[0]; val cy = c[1] - p[1]
        val det = (ax * ax + ay * ay) * (bx * cy - cx * by) -
            (bx * bx + by * by) * (ax * cy - cx * ay) +
            (cx * cx + cy * cy) * (ax * by - bx * ay)
        val orient = (b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1])
        // The determinant's sign flips with the winding of a, b, c, so the orientation check makes
        // the test hold for clockwise and counter-clockwise triangles alike.
        return if (orient > 0f) det > 0f else det < 0f
    }
}
