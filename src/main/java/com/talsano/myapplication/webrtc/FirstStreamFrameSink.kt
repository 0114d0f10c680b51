/*
 * One-shot sink on a remote track reached through a stream: the first frame detaches it and
 * triggers client.onRemoteVideo.
 */
package com.talsano.myapplication.webrtc

import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

internal class FirstStreamFrameSink(
    private val track: VideoTrack,
    private val client: WebRtcClient,
) : VideoSink {
    override fun onFrame(frame: VideoFrame) {
        track.removeSink(this)
        // Matches by identity, so only this sink's entry is dropped.
        client.firstFrameSinks.removeAll { it.second === this }
        client.diagLog("[VIDEO-RX] first frame (stream path) → onRemoteVideo()")
        client.onRemoteVideo()
    }
}
