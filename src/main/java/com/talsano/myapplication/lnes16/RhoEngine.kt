package com.talsano.myapplication.lnes16

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.talsano.myapplication.ConfigManager
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * RhoEngine — Main LNES16 Rho Engine orchestrator.
 *
 * Feeds camera frames to FaceMeshExtractor, uploads the seed frame via S3Uploader
 * and forwards SemanticDelta objects to the onDelta callback.
 */
class RhoEngine(
    private val context: Context,
    apexBaseUrl: String = "https://explorer-api.example"
) {
    companion object {
        private const val TAG = "RhoEngine"
        private const val MAX_SEED_RETRIES = 3

        /** Converts an NV21 byte buffer to a JPEG ByteArray for S3 upload */
        fun nv21ToJpeg(nv21: ByteArray, width: Int, height: Int, quality: Int = 90): ByteArray {
            val yuv = YuvImage(nv21, ImageFormat.NV21, width, height, null)
            val out = ByteArrayOutputStream()
            yuv.compressToJpeg(Rect(0, 0, width, height), quality, out)
            return out.toByteArray()
        }

        /** Generates UUID v4 session ID formatted without hyphens */
        fun newSessionId(): String = UUID.randomUUID().toString().replace("-", "")
    }

    /**
     * SupervisorJob keeps one failed upload coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val uploader = S3Uploader(apexBaseUrl, ConfigManager(context)::outsideUrl)

    private var meshExtractor: FaceMeshExtractor? = null
    private var onSeedReadyCallback: ((String) -> Unit)? = null
    private var onDeltaCallback: ((SemanticDelta) -> Unit)? = null

    private var nodeId: String = ""
    private var sessionId: String = ""
    private var seedCaptured = false
    private var seedRetries = 0

    // Pending NV21 frame waiting for mesh extraction result
    private var pendingSeedNv21: ByteArray? = null
    private var pendingSeedWidth = 0
    private var pendingSeedHeight = 0

    enum class State { IDLE, RUNNING, STOPPED }
    @Volatile var state: State = State.IDLE
        private set

    /**
     * Start the Rho Engine for a given node and session.
     * @param nodeId  node ID
     * @param sessionId  session ID
     * @param onSeedReady  called with the public URL once the seed frame is uploaded
     * @param onDelta  called with each SemanticDelta
     */
    fun start(
        nodeId: String,
        sessionId: String,
        onSeedReady: (String) -> Unit,
        onDelta: (SemanticDelta) -> Unit
    ) {
        // Calls made while RUNNING are ignored. After stop() the engine can be started again.
        if (state == State.RUNNING) return
        this.nodeId = nodeId
        this.sessionId = sessionId
        this.onSeedReadyCallback = onSeedReady
        this.onDeltaCallback = onDelta
        this.seedCaptured = false
        this.seedRetries = 0

        // The extractor delivers through start's onDelta parameter, not onDeltaCallback.
        meshExtractor = FaceMeshExtractor(
            onDelta = { delta -> onDelta(delta) },
            onFaceConfirmed = {
                // Seed frame detected — upload the latest pending frame
                val nv21 = pendingSeedNv21
                if (nv21 != null) {
                    val w = pendingSeedWidth
                    val h = pendingSeedHeight
                    // The frame is cleared so it can't be uploaded twice.
                    pendingSeedNv21 = null
                    // Only one upload chain runs at a time. The flag is reset only when retries
                    // are exhausted.
                    if (!seedCaptured) {
                        seedCaptured = true
                        attemptSeedUpload(nv21, w, h, 0)
                    }
                }
            }
        )

        state = State.RUNNING
        Log.i(TAG, "[RHO] started node=$nodeId session=$sessionId")
    }

    /**
     * Feed an NV21 frame from the camera.
     * Stores a copy for potential seed capture and passes it to FaceMeshExtractor.
     */
    fun processFrame(nv21: ByteArray, width: Int, height: Int, rotationDegrees: Int) {
        if (state != State.RUNNING) return

        // Always store latest frame for seed capture
        val frame = nv21.copyOf()
        pendingSeedNv21 = frame
        pendingSeedWidth = width
        pendingSeedHeight = height

        val inputImage = InputImage.fromByteArray(frame, width, height, rotationDegrees, ImageFormat.NV21)
        meshExtractor?.process(inputImage)
    }

    /**
     * Upload seed JPEG to S3 with exponential backoff retry.
     */
    private fun attemptSeedUpload(nv21: ByteArray, width: Int, height: Int, retryCount: Int) {
        // retryCount runs 0, 1, 2, so there are at most 3 attempts.
        if (retryCount >= MAX_SEED_RETRIES) {
            Log.w(TAG, "[RHO] seed upload failed after $MAX_SEED_RETRIES retries — giving up")
            // Reset so next frame can try again
            seedCaptured = false
            seedRetries = 0
            return
        }

        scope.launch {
            if (retryCount > 0) {
                // Retry 1 waits 2 s and retry 2 waits 4 s. The first attempt has no delay.
                delay((1 shl retryCount) * 1000L)
            }
            try {
                val jpeg = nv21ToJpeg(nv21, width, height, quality = 90)
                Log.i(TAG, "[RHO] uploading seed frame ${jpeg.size}B (attempt ${retryCount + 1})")
                when (val result = uploader.upload(nodeId, sessionId, jpeg)) {
                    is S3Uploader.UploadResult.Success -> {
                        Log.i(TAG, "[RHO] seed ready → ${result.publicUrl}")
                        onSeedReadyCallback?.invoke(result.publicUrl)
                    }
                    is S3Uploader.UploadResult.NotReady -> {
                        Log.w(TAG, "[RHO] presign endpoint not deployed — seed skipped")
                        // Don't retry — endpoint doesn't exist yet
                    }
                    is S3Uploader.UploadResult.Failure -> {
                        Log.w(TAG, "[RHO] seed upload failed: ${result.reason}, retry ${retryCount + 1}")
                        // This launches a new coroutine. The current one then finishes.
                        attemptSeedUpload(nv21, width, height, retryCount + 1)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "[RHO] seed error: ${e.message}")
                // Failures in JPEG encoding count as a failed attempt too.
                attemptSeedUpload(nv21, width, height, retryCount + 1)
            }
        }
    }

    /** Stop the engine and release resources. */
    fun stop() {
        // Setting STOPPED first makes processFrame return early from then on.
        state = State.STOPPED
        meshExtractor?.close()
        meshExtractor = null
        onDeltaCallback = null
        onSeedReadyCallback = null
        pendingSeedNv21 = null
        Log.i(TAG, "[RHO] stopped")
    }
}
