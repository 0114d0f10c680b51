/*
 * Handles a created SDP answer: rewrites it through client.preferVP8, applies the result as the
 * local description and signals that same rewritten SDP.
 */
package com.talsano.myapplication.webrtc

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class AnswerCreateObserver(
    private val client: WebRtcClient,
    private val pc: PeerConnection,
) : SdpObserverAdapter() {

    override fun onCreateSuccess(desc: SessionDescription) {
        val sdp = client.preferVP8(desc.description)
        val preferred = SessionDescription(desc.type, sdp)
        client.diagLog("[RTC] createAnswer success")
        pc.setLocalDescription(AnswerLocalDescriptionObserver(client), preferred)
        // The answer is sent as soon as the set call starts, without waiting for its outcome.
        client.signaling.sendAnswer(sdp)
    }
}
