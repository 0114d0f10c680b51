/*
 * Logs the ICE-connected state, starts the stats poller and installs a dead-receive callback that
 * asks for ICE restarts before dropping the call. The restart count lives in the caller's IntRef,
 * so every callback sharing that ref shares one limit.
 */
package com.talsano.myapplication

import android.os.Handler
import android.os.Looper

import com.talsano.myapplication.webrtc.WebRtcClient

import kotlin.jvm.internal.Ref

/**
 * Logs the ICE-connected state, applies the bitrate cap, starts the stats
 * poller and installs the dead-receive watchdog.
 */
internal suspend fun DLTNCallEngine.monitorDeadReceive(
    rtcRef: Ref.ObjectRef<WebRtcClient?>,
    deadRecvRestartCount: Ref.IntRef
) {
    emitLog("[ICE] CONNECTED — trackEnabled=${sharedVideoTrack?.enabled()} capturerRunning=$capturerRunning pendingStartVideo=$pendingStartVideo")

    // ── KINETIC ENGINE: bitrate cap and stats poller ──
    startPeerStatsWhenReady(this) { rtcRef.element!! }
    rtcRef.element!!.setOnDeadReceive {
        // Dead-receive signals during an intentional teardown are ignored.
        if (!intentionalTeardown.get()) {
            val maxRestarts = 2
            // Counts 0 and 1 each trigger a restart; at 2 the call is dropped.
            if (deadRecvRestartCount.element < maxRestarts) {
                deadRecvRestartCount.element++
                emitLog("[STATS] DEAD-RECV recovery #${deadRecvRestartCount.element} (video=${_isVideoCall.value}) — sending ICE restart")
                Handler(Looper.getMainLooper()).post {
                    // rtcRef is read when the posted task runs, not when it is queued.
                    rtcRef.element!!.restartIce()
                }
            } else {
                emitLog("[STATS] DEAD-RECV — max restarts (${deadRecvRestartCount.element}) reached, ending call")
                handleDrop()
            }
        }
    }
}
