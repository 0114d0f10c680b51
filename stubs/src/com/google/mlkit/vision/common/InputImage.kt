/*
 * Stand-in for ML Kit's InputImage (no served package here): only the members the app calls. It
 * keeps the image's size, which is all the face mesh stand-in reads.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val width: Int, val height: Int) {
    companion object {
        fun fromByteArray(byteArray: ByteArray, width: Int, height: Int, rotationDegrees: Int, format: Int) =
            InputImage(width, height)

        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap.width, bitmap.height)
    }
}

/** A point in image coordinates, z in the same units. */
class PointF3D(val x: Float, val y: Float, val z: Float)
