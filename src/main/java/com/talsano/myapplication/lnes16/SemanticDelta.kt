package com.talsano.myapplication.lnes16

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The semantic delta for a single frame.
 *
 * Holds the full list of [LandmarkPoint]s; points flagged
 * [LandmarkPoint.changed] = true are the ones encoded on the wire.
 *
 * [isSeedFrame] marks a keyframe.
 */
data class SemanticDelta(
    val frameIndex:   Long,
    val isSeedFrame:  Boolean,
    val points:       List<LandmarkPoint>,   // Full set
    val changedCount: Int,
) {
    /** Bytes this delta would occupy when serialised (approximate). */
    val estimatedBytes: Int get() = changedCount * 16   // 4 + 3*4 bytes per LandmarkPoint

    fun summary(): String =
        "frame=$frameIndex seed=$isSeedFrame " +
        "changed=$changedCount/${points.size} ~${estimatedBytes}B"

    companion object {
        /**
         * Decode bytes received from a remote peer into a [SemanticDelta].
         * Returns null on a wrong frame type, a too-short header, buffer
         * underrun or any decoding error.
         */
        fun fromWireBytes(bytes: ByteArray): SemanticDelta? {
            return try {
                // 13 bytes is the fixed header: type 1 + version 1 + index 8 + seed 1 + count 2.
                if (bytes.size < 13) return null
                val buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
                if (bytes[0] != FRAME_TYPE_RHO) return null
                (buf as Buffer).position(1) // skip frameType
                buf.get() // version
                val frameIndex = buf.getLong()
                // Any byte other than 0x01 decodes as a delta frame.
                val isSeed     = buf.get() == 0x01.toByte()
                // Masking reads the count as unsigned (0..65535), matching the uint16 header
                // field.
                val count      = buf.getShort().toInt() and 0xFFFF

                val points = ArrayList<LandmarkPoint>(count)
                repeat(count) {
                    // A truncated payload returns null rather than a partial delta. Bytes past the
                    // last counted entry are ignored.
                    if (buf.remaining() < 16) return null
                    val idx = buf.getInt()
                    val x   = buf.getFloat()
                    val y   = buf.getFloat()
                    val z   = buf.getFloat()
                    // Only changed points are on the wire, so every decoded point is marked
                    // changed and points.size equals count.
                    points.add(LandmarkPoint(index = idx, x = x, y = y, z = z, changed = true))
                }
                SemanticDelta(
                    frameIndex    = frameIndex,
                    isSeedFrame   = isSeed,
                    points        = points,
                    changedCount  = count,
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
