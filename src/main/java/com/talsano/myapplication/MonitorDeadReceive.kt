package com.talsano.myapplication

import android.os.Handler
import android.os.Looper

import com.talsano.myapplication.webrtc.WebRtcClient

import kotlinx.coroutines.delay

import kotlin.jvm.internal.Ref

/**
 * Logs the ICE-connected state, applies the bitrate cap, starts the stats
 * poller and installs the dead-receive watchdog.
 */
internal suspend fun DLTNCallEngine.monitorDeadReceive(
    rtcRef: Ref.ObjectRef<WebRtcClient?>,
    deadRecvRestartCount: Ref.IntRef
) {
    val video = sharedVideoTrack?.enabled()
    emitLog("[ICE] CONNECTED — trackEnabled=$video capturerRunning=$capturerRunning pendingStartVideo=$pendingStartVideo")

    // ── KINETIC ENGINE: apply bitrate cap post-ICE, retrying with a fixed delay ──
    run {
        val maxRetries = 5
        // The range is inclusive, so there are up to 6 attempts with 400 ms between them, about 2
        // s at worst. The last attempt logs and stops even if the cap failed.
        for (attempt in 0..maxRetries) {
            val capApplied = rtcRef.element!!.applyBitrateCap(targetBitrate)
            if (capApplied || attempt == maxRetries) {
                emitLog("[KINETIC] applyBitrateCap applied=$capApplied retries=$attempt videoSenders=${rtcRef.element!!.videoSenderCount()}")
                break
            }
            val backoffMs = 400L
            emitLog("[KINETIC] encodings empty, retry ${attempt + 1}/$maxRetries")
            delay(backoffMs)
        }
    }
    rtcRef.element!!.startStatsPoller(scope)
    rtcRef.element!!.setOnDeadReceive {
        // Dead-receive reports during intentional teardown are ignored.
        if (!intentionalTeardown.get()) {
            val maxRestarts = 2
            // The count is kept in the caller's ref, so it survives across callbacks. Two ICE
            // restarts are allowed; the third report drops the call.
            if (deadRecvRestartCount.element < maxRestarts) {
                deadRecvRestartCount.element++
                emitLog("[STATS] DEAD-RECV recovery #${deadRecvRestartCount.element} (video=${_isVideoCall.value}) — sending ICE restart")
                // restartIce runs on the main looper, not on the thread that made the callback.
                Handler(Looper.getMainLooper()).post {
                    rtcRef.element!!.restartIce()
                }
            } else {
                emitLog("[STATS] DEAD-RECV — max restarts (${deadRecvRestartCount.element}) reached, ending call")
                handleDrop()
            }
        }
    }
}
