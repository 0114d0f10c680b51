package com.talsano.myapplication

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** The portal's typed Vanguard chat. */
const val VANGUARD_CHAT_URL = "https://portal.sample.example/api/vanguard/chat"

/**
 * Sends the page's typed [text], with [attachmentJson] ({name, mime, dataB64}, or "") and the portal
 * [token], and hands the reply to the page piece by piece as it comes (one JSON line `{"delta"}` a
 * piece), then onVanguardDone. A refused token, another status and an I/O failure go to onVanguardError.
 */
internal fun MainActivity.vanguardChat(text: String, attachmentJson: String, token: String) {
    try {
        val conn = (URL(configManager.outsideUrl(VANGUARD_CHAT_URL)).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            connectTimeout = 6000; readTimeout = 20000; doOutput = true
        }
        val attachment = if (attachmentJson.isBlank()) JSONObject.NULL else JSONObject(attachmentJson)
        conn.outputStream.write(JSONObject().put("text", text).put("attachment", attachment).toString().toByteArray())
        when (conn.responseCode) {
            200 -> {
                conn.inputStream.bufferedReader().useLines { lines ->
                    lines.filter { it.isNotBlank() }.forEach { vanguardSendDelta(this, JSONObject(it).optString("delta")) }
                }
                vanguardSendDone(this)
            }
            401, 403 -> vanguardSendAuthError()
            else -> vanguardSendHttpError(this, conn)
        }
    } catch (e: IOException) {
        vanguardSendNetworkError(this, e)
    }
}
