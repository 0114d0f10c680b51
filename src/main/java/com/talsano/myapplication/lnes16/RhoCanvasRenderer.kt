package com.talsano.myapplication.lnes16

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

/**
 * RhoCanvasRenderer — Mesh Canvas renderer for Rho PoR sessions
 *
 * Pipeline per delta frame:
 *  1. Work in BITMAP (seed resolution) coordinate space throughout — no mid-flight scaling
 *  2. Extract source pixels from seed at 20×20 grid, deform by LERP(seedPos → liveBitmapPos, t)
 *  3. Build convex hull of all 468 live landmarks — use as Canvas clip path
 *  4. Draw deformed bitmap inside hull clip
 *  5. Push to ImageView as single flat Bitmap
 *
 * All coordinate math happens in seed-bitmap space.
 */
class RhoCanvasRenderer : RhoRenderer {

    /**
     * Written from the caller's thread in onSeedReceived and read by the render loop on the main
     * thread. output and outCanvas are assigned only inside main-thread posts.
     */
    @Volatile private var seed:    Bitmap? = null
    private var output:            Bitmap? = null
    private var outCanvas:         Canvas? = null
    @Volatile private var targetView: ImageView? = null

    private var seedW = 0
    private var seedH = 0

    private val lock          = Any()
    /**
     * Seed-frame landmark positions. Each deformation is measured against these.
     */
    private val seedPos       = FloatArray(LANDMARKS * 2)    // bitmap-space, fixed
    private val targetPos     = FloatArray(LANDMARKS * 2)    // bitmap-space, continuous
    private val smoothPos     = FloatArray(LANDMARKS * 2)    // bitmap-space, lerped each frame

    // Mesh arrays
    private val vertCount      = (GRID + 1) * (GRID + 1)     // 441
    /**
     * Row-major, one entry per grid vertex: the index of the seed landmark nearest to that vertex.
     */
    private val vertexNearest  = IntArray(vertCount)
    /**
     * drawBitmapMesh with a GRID×GRID mesh needs (GRID+1)² x,y pairs: 21·21·2 = 882 floats.
     */
    private val verts          = FloatArray(vertCount * 2)    // scratch for drawBitmapMesh

    // Clip path — rebuilt from smoothPos each frame
    private val hullPath       = Path()

    @Volatile private var haveSeedPose = false
    @Volatile private var haveBitmap   = false
    @Volatile private var meshReady    = false
    @Volatile private var looping      = false

    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val LANDMARKS  = 468
        private const val GRID       = 20        // mesh grid (20×20 patches)
        private const val FRAME_MS   = 16L       // 60fps render loop
        // Lerp factor: 0.35 = smooth but responsive. 1.0 = instant (jittery).
        private const val ALPHA      = 0.35f
    }

    fun attachToView(view: ImageView) {
        targetView = view
        // A view attached after the seed arrived shows the output too.
        output?.let { view.setImageBitmap(it) }
    }

    override fun onSeedReceived(fromNodeId: String, seed: Bitmap) {
        this.seed = seed
        seedW = seed.width
        seedH = seed.height
        haveBitmap = true

        // The output bitmap and canvas are created on the main thread, the same thread that draws
        // into them.
        mainHandler.post {
            val b = Bitmap.createBitmap(seed.width, seed.height, Bitmap.Config.ARGB_8888)
            output    = b
            outCanvas = Canvas(b)
            targetView?.setImageBitmap(b)
            maybeBuildMesh()
            startLoop()
        }
    }

    override fun onDeltaReceived(fromNodeId: String, delta: SemanticDelta) {
        synchronized(lock) {
            if (delta.isSeedFrame) {
                // Seed frame — set all landmarks
                for (p in delta.points) {
                    // Indices outside 0..467 are skipped so a malformed delta can't throw.
                    if (p.index < 0 || p.index >= LANDMARKS) continue
                    seedPos[p.index * 2]     = p.x
                    seedPos[p.index * 2 + 1] = p.y
                    targetPos[p.index * 2]   = p.x
                    targetPos[p.index * 2+1] = p.y
                    // smoothPos starts at the seed pose so the lerp doesn't sweep in from stale
                    // positions.
                    smoothPos[p.index * 2]   = p.x
                    smoothPos[p.index * 2+1] = p.y
                }
                haveSeedPose = true
            } else {
                // Live delta — only update changed landmarks
                for (p in delta.points) {
                    // Unchanged points keep their previous target.
                    if (!p.changed) continue
                    if (p.index < 0 || p.index >= LANDMARKS) continue
                    targetPos[p.index * 2]   = p.x
                    targetPos[p.index * 2+1] = p.y
                }
            }
        }

        if (haveSeedPose && haveBitmap) {
            mainHandler.post {
                maybeBuildMesh()
                startLoop()
            }
        }
    }

    private fun maybeBuildMesh() {
        // The mapping is built once per session. Only release() clears meshReady.
        if (meshReady || !haveSeedPose || !haveBitmap) return
        // The copy is taken under the lock so a concurrent seed frame can't tear it.
        val snap = synchronized(lock) { seedPos.copyOf() }

        // Brute-force nearest landmark for 441 grid vertices — runs once at session start
        var vi = 0
        for (row in 0..GRID) {
            for (col in 0..GRID) {
                // Example: col=10, GRID=20, seedW=640 gives bx=320.
                val bx = col.toFloat() / GRID * seedW
                val by = row.toFloat() / GRID * seedH
                var bestDist = Float.MAX_VALUE
                var bestIdx  = 0
                for (j in 0 until LANDMARKS) {
                    val dx = snap[j * 2]     - bx
                    val dy = snap[j * 2 + 1] - by
                    val d  = dx * dx + dy * dy
                    // The strict < keeps the lowest landmark index on ties. The full search is 441
                    // × 468 ≈ 206k distance checks.
                    if (d < bestDist) { bestDist = d; bestIdx = j }
                }
                vertexNearest[vi++] = bestIdx
            }
        }
        meshReady = true
    }

    private fun startLoop() {
        // This guard keeps a second frameRunnable from being queued on repeated calls.
        if (looping) return
        looping = true
        mainHandler.post(frameRunnable)
    }

    private val frameRunnable = object : Runnable {
        override fun run() {
            if (!looping) return
            stepAndDraw()
            // The loop reposts itself until release() clears looping. The real period is 16 ms
            // plus the draw time.
            mainHandler.postDelayed(this, FRAME_MS)
        }
    }

    private fun stepAndDraw() {
        // Until seed, output and view all exist, the frame is skipped but the loop keeps running.
        val src  = seed     ?: return
        val out  = output   ?: return
        val oc   = outCanvas ?: return
        val view = targetView ?: return

        // Snapshot targetPos and lerp into smoothPos
        val snap = synchronized(lock) { targetPos.copyOf() }
        for (i in smoothPos.indices) {
            // Exponential smoothing. Example: smooth=100, target=200 gives 135. The remaining gap
            // shrinks by 0.65 each frame, about 12% after 5 frames.
            smoothPos[i] = smoothPos[i] + ALPHA * (snap[i] - smoothPos[i])
        }

        // The undeformed seed is drawn first, so the area outside the hull clip shows it
        // unchanged.
        oc.drawBitmap(src, 0f, 0f, null)

        if (meshReady && haveSeedPose) {
            // Fill verts array with deformed grid positions
            var vi = 0
            for (row in 0..GRID) {
                for (col in 0..GRID) {
                    val bx = col.toFloat() / GRID * seedW
                    val by = row.toFloat() / GRID * seedH
                    // Each vertex moves by its nearest landmark's offset from the seed pose.
                    // Example: seed (300,200), smooth (310,195) shifts the vertex by (+10,−5).
                    val li = vertexNearest[vi]
                    val dx = smoothPos[li * 2]     - seedPos[li * 2]
                    val dy = smoothPos[li * 2 + 1] - seedPos[li * 2 + 1]
                    verts[vi * 2]     = bx + dx
                    verts[vi * 2 + 1] = by + dy
                    vi++
                }
            }

            // Rebuild hull clip from smoothPos — gives organic face-shaped boundary
            buildHull(smoothPos)

            // save/restore scopes the clip to this frame. restore sits outside the try so it runs
            // even when drawing throws.
            oc.save()
            try {
                oc.clipPath(hullPath)
                oc.drawBitmapMesh(src, GRID, GRID, verts, 0, null, 0, null)
            } catch (_: Exception) {
                // skip the mesh for this frame if clipping or drawing fails
            }
            oc.restore()
        }

        // The output bitmap is changed in place and the view already holds it, so only a redraw is
        // needed.
        view.invalidate()
    }

    /**
     * Builds convex hull guide shape from bitmap-space landmark positions.
     * Applied as clipPath so drawn content is constrained to the face silhouette.
     * Uses Andrew's monotone chain — O(n log n).
     */
    private fun buildHull(pos: FloatArray) {
        val pts = (0 until LANDMARKS).map { floatArrayOf(pos[it * 2], pos[it * 2 + 1]) }
        val sorted = pts.sortedWith(compareBy({ it[0] }, { it[1] }))
        val n = sorted.size
        if (n < 3) return

        fun cross(o: FloatArray, a: FloatArray, b: FloatArray) =
            (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0])

        val hull = ArrayList<FloatArray>(2 * n)

        for (p in sorted) {
            // A cross product ≤ 0 drops collinear points and non-left turns. This builds the lower
            // chain.
            while (hull.size >= 2 && cross(hull[hull.size-2], hull[hull.size-1], p) <= 0) hull.removeAt(hull.size-1)
            hull.add(p)
        }
        // lo keeps the upper-chain pass from popping points of the lower chain.
        val lo = hull.size + 1
        for (i in n - 2 downTo 0) {
            val p = sorted[i]
            while (hull.size >= lo && cross(hull[hull.size-2], hull[hull.size-1], p) <= 0) hull.removeAt(hull.size-1)
            hull.add(p)
        }

        hullPath.reset()
        hullPath.moveTo(hull[0][0], hull[0][1])
        // The last hull entry repeats sorted[0], so it is skipped and close() joins the path back
        // to the start.
        for (i in 1 until hull.size - 1) hullPath.lineTo(hull[i][0], hull[i][1])
        hullPath.close()
    }

    override fun release() {
        looping = false
        // A seed or delta still queued would start the loop again, so it goes too.
        mainHandler.removeCallbacksAndMessages(null)
        seed      = null
        output    = null
        outCanvas = null
        targetView = null
        haveSeedPose = false
        haveBitmap   = false
        meshReady    = false
    }
}
