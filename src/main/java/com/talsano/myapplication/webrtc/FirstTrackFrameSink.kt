/*
 * One-shot sink on a remote track: the first frame detaches it, drops its bookkeeping entry and
 * triggers client.onRemoteVideo.
 */
package com.talsano.myapplication.webrtc

import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

internal class FirstTrackFrameSink(
    private val track: VideoTrack,
    private val client: WebRtcClient,
) : VideoSink {
    override fun onFrame(frame: VideoFrame) {
        // Detaching first means later frames never reach this sink.
        track.removeSink(this)
        client.firstFrameSinks.removeAll { it.second === this }
        client.diagLog("[VIDEO-RX] first frame arrived → onRemoteVideo()")
        client.onRemoteVideo()
    }
}
