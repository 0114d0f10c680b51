/*
 * Logs whether applying the local answer description succeeded; a failure line starts with ">>>"
 * and includes the error text.
 */
package com.talsano.myapplication.webrtc

internal class AnswerLocalDescriptionObserver(private val client: WebRtcClient) : SdpObserverAdapter() {

    override fun onSetSuccess() {
        client.diagLog("[RTC] setLocalDescription (answer) OK")
    }

    override fun onSetFailure(error: String) {
        client.diagLog(">>> [RTC] setLocalDescription (answer) FAILED: $error")
    }
}
