package com.talsano.myapplication.lnes16

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Encodes a [SemanticDelta] to the binary wire format.
 *
 * ■ WIRE FORMAT v1
 *
 *   ┌─────────────────────────────────────────────────────────────────┐
 *   │  Offset │ Bytes │ Field          │ Notes                        │
 *   ├─────────────────────────────────────────────────────────────────┤
 *   │  0      │ 1     │ frame_type     │ 0x16                         │
 *   │  1      │ 1     │ version        │ 0x01 (this encoder version)  │
 *   │  2      │ 8     │ frame_index    │ uint64, big-endian           │
 *   │  10     │ 1     │ is_seed_frame  │ 0x01 = seed, 0x00 = delta    │
 *   │  11     │ 2     │ changed_count  │ uint16, big-endian           │
 *   │  13     │ N×16  │ landmarks      │ [uint32 index][f32×3 xyz]    │
 *   └─────────────────────────────────────────────────────────────────┘
 *
 * ■ LANDMARK ENTRY (16 bytes each)
 *   index: uint32 big-endian
 *   x, y, z: float32 big-endian
 *
 * ■ DECODING
 *   [toWireBytes] → [SemanticDelta.Companion.fromWireBytes]
 */

private const val RHO_WIRE_VERSION: Byte = 0x01
internal const val FRAME_TYPE_RHO:   Byte = 0x16

/**
 * Encode this [SemanticDelta] into the binary wire format above.
 * The header carries `changedCount`; only points flagged as changed
 * are written as landmark entries.
 */
fun SemanticDelta.toWireBytes(): ByteArray {
    val stream = ByteArrayOutputStream()

    stream.write(FRAME_TYPE_RHO.toInt())
    stream.write(RHO_WIRE_VERSION.toInt())
    // ByteBuffer defaults to big-endian, so these eight bytes match the uint64 big-endian field.
    // For example, frame 1 becomes 00 00 00 00 00 00 00 01.
    stream.write(ByteBuffer.allocate(8).putLong(frameIndex).array())
    stream.write(if (isSeedFrame) 1 else 0)
    // Only the low 16 bits of changedCount are written. The decoder reads this field as the number
    // of 16-byte entries that follow.
    stream.write(ByteBuffer.allocate(2).putShort(changedCount.toShort()).array())

    // Entries are written in list order, and unchanged points are left out entirely.
    for (lm in points) {
        if (lm.changed) {
            val buf = ByteBuffer.allocate(16)
            buf.putInt(lm.index)
            buf.putFloat(lm.x)
            buf.putFloat(lm.y)
            buf.putFloat(lm.z)
            stream.write(buf.array())
        }
    }
    return stream.toByteArray()
}
