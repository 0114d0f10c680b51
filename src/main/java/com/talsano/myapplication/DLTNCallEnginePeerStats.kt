package com.talsano.myapplication

import com.talsano.myapplication.webrtc.WebRtcClient
import kotlinx.coroutines.delay

/** Applies the target bitrate cap to the peer connection's encoding,
 *  retrying while its encodings are still empty, then starts the stats
 *  poller. */
internal suspend fun startPeerStatsWhenReady(engine: DLTNCallEngine, peerRtc: () -> WebRtcClient) {
        // Up to six attempts 400 ms apart; the last attempt skips the delay, and the poller starts
        // even if no cap was applied.
        for (attempt in 0..5) {
            if (peerRtc().applyBitrateCap(engine.targetBitrate)) break
            if (attempt == 5) break
            engine.emitLog("[KINETIC] peer encodings empty, retry ${attempt + 1}/5")
            delay(400)
        }
        peerRtc().startStatsPoller(engine.scope)
    }
