/*
 * Feeds camera frames one at a time to an ML Kit face mesh detector and turns each result with a
 * face into a SemanticDelta passed to onDelta. process() marks itself busy, records the frame size
 * and starts detection. The success listener converts the first mesh's points and diffs them
 * against the previous frame's points in buildDelta. onFaceConfirmed fires once, and close() stops
 * emission and resets that state.
 */
package com.talsano.myapplication.lnes16

import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.facemesh.FaceMeshDetection
import com.google.mlkit.vision.facemesh.FaceMeshDetector
import com.google.mlkit.vision.facemesh.FaceMeshDetectorOptions

/**
 * ════════════════════════════════════════════════════════
 * FaceMeshExtractor — ML Kit Face Mesh
 * LNES-16
 *
 * SOLID:
 *   S — Único responsable: extracción de landmarks
 *   D — Recibe onDelta por inyección, no conoce al engine
 * ════════════════════════════════════════════════════════
 */
class FaceMeshExtractor(
    private val onDelta: (SemanticDelta) -> Unit,
    val onFaceConfirmed: (() -> Unit)? = null
) {
    private val detector: FaceMeshDetector = FaceMeshDetection.getClient(
        FaceMeshDetectorOptions.Builder()
            .setUseCase(FaceMeshDetectorOptions.FACE_MESH)
            .build()
    )

    // Guards — @Volatile necessario: close() cross-thread
    @Volatile private var closed = false
    /**
     * Every listener exit clears this flag, so frames that arrive while a detection is pending are
     * dropped rather than queued.
     */
    @Volatile private var isProcessing = false
    private var frameIndex = 0L
    private var lastLandmarks: List<LandmarkPoint>? = null
    private var faceEverConfirmed = false

    companion object {
        private const val TAG = "FaceMeshExtractor"
    }

    fun process(image: InputImage) {
        // Guard: no cola frames si el anterior aun procesa
        // Guard: no emite si close() fue llamado
        if (closed || isProcessing) return

        isProcessing = true
        // The floor of 1 keeps the thresholds positive for a zero-size image.
        frameWidth = image.width.toFloat().coerceAtLeast(1f)
        frameHeight = image.height.toFloat().coerceAtLeast(1f)
        detector.process(image)
            .addOnSuccessListener { meshes ->
                if (closed) { isProcessing = false; return@addOnSuccessListener }

                if (meshes.isEmpty()) {
                    isProcessing = false
                    return@addOnSuccessListener
                }

                if (!faceEverConfirmed) {
                    faceEverConfirmed = true
                    onFaceConfirmed?.invoke()
                }

                val mesh = meshes[0]
                val current = mesh.allPoints.map { it.toLandmarkPoint() }
                // This must run before lastLandmarks is replaced, since buildDelta reads the
                // previous frame's points.
                val delta = buildDelta(current)

                lastLandmarks = current
                frameIndex++

                if (!closed) onDelta(delta)
                isProcessing = false
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "[LNES-16] mesh failed: ${e.message}")
                isProcessing = false
            }
    }

    private var frameWidth: Float = 1f
    private var frameHeight: Float = 1f
    private val DELTA_THRESHOLD_NORMALIZED = 0.002f

    private fun buildDelta(current: List<LandmarkPoint>): SemanticDelta {
        val previous = lastLandmarks
        // Thresholds are in pixels, scaled from the frame size; a 640x480 frame gives 1.28 on x
        // and z and 0.96 on y.
        val threshX = DELTA_THRESHOLD_NORMALIZED * frameWidth
        val threshY = DELTA_THRESHOLD_NORMALIZED * frameHeight
        val threshZ = DELTA_THRESHOLD_NORMALIZED * frameWidth

        val landmarks = if (previous == null) {
            // Primer frame: emite todo como referencia base, todo changed=true
            current
        } else {
            // Frames siguientes: todos los puntos, delta marcado con changed flag
            current.mapIndexed { i, curr ->
                val prev = previous[i]
                // A point counts as changed when any single axis moves past its threshold.
                val changed = kotlin.math.abs(curr.x - prev.x) > threshX ||
                              kotlin.math.abs(curr.y - prev.y) > threshY ||
                              kotlin.math.abs(curr.z - prev.z) > threshZ
                // Unchanged points keep their index but carry zeroed coordinates, so consumers
                // must skip their positions.
                if (changed) curr else LandmarkPoint(i, 0f, 0f, 0f, changed = false)
            }
        }

        // frameIndex is read before the listener increments it, so the first delta is 0; on that
        // seed frame every point keeps the default changed=true.
        return SemanticDelta(
            frameIndex = frameIndex,
            isSeedFrame = previous == null,
            points = landmarks,
            changedCount = landmarks.count { it.changed }
        )
    }

    fun close() {
        // Setting this first makes a pending success listener drop its result.
        closed = true
        detector.close()
        lastLandmarks = null
        frameIndex = 0L
        faceEverConfirmed = false
    }
}
