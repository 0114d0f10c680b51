package com.talsano.myapplication

import android.content.Context
import java.nio.charset.StandardCharsets
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject

internal class JobOrchestratorCaptureNetworkDensityWork(
    private val context: Context,
    private val bssidCount: Int,
    private val closeNetworks: Int,
    private val continuation: CancellableContinuation<ByteArray>
) {
    suspend fun run() {
        // Waits for a geospatial capture. Its text is embedded verbatim after the counts, e.g.
        // BSSID_TOTAL:8,BSSID_CLOSE:2|GEO_ANCHOR:...
        val spatialBound = String(JobOrchestrator.captureGeospatial(context, JSONObject()), StandardCharsets.UTF_8)
        val packet = "BSSID_TOTAL:$bssidCount,BSSID_CLOSE:$closeNetworks|GEO_ANCHOR:$spatialBound"
        if (continuation.isActive) continuation.resume(packet.toByteArray(StandardCharsets.UTF_8))
    }
}
