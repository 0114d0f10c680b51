package com.talsano.myapplication

import android.content.Context
import java.nio.charset.StandardCharsets
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject

internal class JobOrchestratorCaptureNfcRfidWork(
    private val context: Context,
    private val uidHex: String,
    private val continuation: CancellableContinuation<ByteArray>
) {
    /**
     * Pairs the tag UID with a location, e.g. NFC_UID:04:A1:B2|GEO_ANCHOR:..., and resumes only if
     * still active.
     */
    suspend fun run() {
        val spatialBinding = String(JobOrchestrator.captureGeospatial(context, JSONObject()), StandardCharsets.UTF_8)
        val packet = "NFC_UID:$uidHex|GEO_ANCHOR:$spatialBinding"
        if (continuation.isActive) continuation.resume(packet.toByteArray(StandardCharsets.UTF_8))
    }
}
