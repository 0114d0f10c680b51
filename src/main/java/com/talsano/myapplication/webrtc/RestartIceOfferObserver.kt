/*
 * Applies a created ICE-restart offer locally as is, without preferVP8, and sends its SDP through
 * client.signaling.
 */
package com.talsano.myapplication.webrtc

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class RestartIceOfferObserver(
    private val pc: PeerConnection,
    private val client: WebRtcClient,
) : SdpObserverAdapter() {
    override fun onCreateSuccess(desc: SessionDescription) {
        pc.setLocalDescription(SdpObserverAdapter(), desc)
        client.signaling.sendOffer(desc.description)
        client.diagLog("[RTC] ICE restart offer sent")
    }
}
