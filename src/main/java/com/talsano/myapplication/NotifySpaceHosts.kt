package com.talsano.myapplication

import org.json.JSONArray
import org.json.JSONObject

/** Sends a "space_notify" manifest to each node in [others] through the global signal channel. */
internal suspend fun DLTNCallEngine.notifySpaceHosts(
    roomId: String,
    myNodeId: String,
    title: String,
    coHosts: List<String>,
    others: List<String>,
    voiceNoteBase64: String
) {
    // The manifest is built once and shared by every recipient. A blank title becomes "Live Space"
    // and a blank voice note is left out.
    val msg = JSONObject()
        .put("room_id", roomId)
        .put("host", myNodeId)
        .put("title", title.ifBlank { "Live Space" })
        .put("co_hosts", JSONArray(coHosts))
        .also { if (voiceNoteBase64.isNotBlank()) it.put("voice_note", voiceNoteBase64) }
        .toString()
    // With no globalSignal set, nothing is sent and no error is raised.
    others.forEach { coHostId -> globalSignal?.invoke(coHostId, "space_notify", msg) }
}
