package com.talsano.myapplication

import org.json.JSONObject

/**
 * Sends a JSON position beacon over the WebRTC data channel.
 *
 * @param payload JSONObject ready to serialize into the beacon wire format.
 * @return the result of [com.talsano.myapplication.webrtc.WebRtcClient.sendData],
 *         or null if there is no active WebRtcClient session.
 */
internal suspend fun DLTNCallEngine.sendPositionBeacon(payload: JSONObject): Boolean? {
    // Null means no WebRtcClient session, which callers can tell apart from any Boolean that
    // sendData returns.
    val rtc = webRtc ?: return null
    return rtc.sendData(payload.toString())
}
