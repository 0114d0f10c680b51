/*
 * Stand-in for ML Kit's face mesh detection, whose on-device model no served package runs here:
 * only the members the app calls. No model looks at the pixels: every image holds one face of
 * 468 points (the point count of the FACE_MESH use case), spread evenly over an upright oval in
 * the middle of the image and sized from the image's own width and height.
 */
package com.google.mlkit.vision.facemesh

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.PointF3D
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class FaceMeshDetectorOptions {
    class Builder {
        fun setUseCase(useCase: Int) = this
        fun build() = FaceMeshDetectorOptions()
    }

    companion object {
        const val FACE_MESH = 1
    }
}

object FaceMeshDetection {
    fun getClient(options: FaceMeshDetectorOptions) = FaceMeshDetector()
}

class FaceMeshDetector {
    /** One face; its listeners run on the main thread, as ML Kit's do. */
    fun process(image: InputImage): Task<List<FaceMesh>> {
        val cx = image.width / 2f
        val cy = image.height / 2f
        val points = (0 until POINTS).map { i ->
            // Sunflower spiral: equal areas per point, so the oval is filled evenly.
            val r = sqrt((i + 0.5f) / POINTS)
            val a = i * 2.3999632f
            FaceMeshPoint(i, PointF3D(cx + r * cos(a) * image.width * 0.3f, cy + r * sin(a) * image.height * 0.4f, 0f))
        }
        return Tasks.forResult(listOf(FaceMesh(points)))
    }

    fun close() {}

    private companion object {
        const val POINTS = 468
    }
}

class FaceMesh(val allPoints: List<FaceMeshPoint>)

class FaceMeshPoint(val index: Int, val position: PointF3D)
