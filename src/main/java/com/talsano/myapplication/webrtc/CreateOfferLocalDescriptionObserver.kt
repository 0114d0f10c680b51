/*
 * Logs whether applying a local offer description succeeded; a failure line starts with ">>>" and
 * includes the error text.
 */
package com.talsano.myapplication.webrtc

internal class CreateOfferLocalDescriptionObserver(private val client: WebRtcClient) : SdpObserverAdapter() {

    override fun onSetSuccess() {
        client.diagLog("[RTC] setLocalDescription OK")
    }

    override fun onSetFailure(error: String) {
        client.diagLog(">>> [RTC] setLocalDescription FAILED: $error")
    }
}
