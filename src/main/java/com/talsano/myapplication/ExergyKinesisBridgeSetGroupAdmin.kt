/*
 * Updates one node's entry in a group's stored admin list and writes the metadata back. It then
 * sends a system message announcing the promotion or demotion to every other member. Finally it
 * notifies the UI on the main thread. The read-modify-write of the metadata happens before the
 * broadcast, so recipients are taken from the saved state.
 */
package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.ExergyKinesisBridge.exergyKinesisBridgeSetGroupAdmin(
    rid: String,
    promote: Boolean,
    nid: String,
    svc: DLTNForegroundService,
    activity: MainActivity
) {
    val meta = readGroupMeta(rid)
    val admArr = meta.optJSONArray("admins") ?: org.json.JSONArray()
    // The array is copied to a list only for the membership check; promoting an existing admin
    // leaves the array unchanged but still writes and broadcasts.
    val admList = (0 until admArr.length()).map { admArr.getString(it) }

    if (promote && nid !in admList) {
        admArr.put(nid)
        meta.put("admins", admArr)
    } else if (!promote) {
        val newArr = org.json.JSONArray()
        for (i in 0 until admArr.length()) {
            val id = admArr.getString(i)
            if (id != nid) newArr.put(id)
        }
        meta.put("admins", newArr)
    }
    writeGroupMeta(rid, meta)

    val actionStr = if (promote) "admin_promoted" else "admin_demoted"
    val payload = org.json.JSONObject()
        .put("type", "sys")
        .put("action", actionStr)
        .put("nodeId", nid)
        .toString()

    val localId = svc.messenger.localNodeId()
    // Metadata is re-read after the write, and the local node is excluded so it does not message
    // itself.
    val recipients = metaMembers(readGroupMeta(rid)).filter { it != localId }
    // Send failures are swallowed, so the stored change and the UI notification happen regardless.
    try {
        svc.messenger.sendGroupMessage(rid, payload, recipients)
    } catch (_: Exception) {
        // Do nothing
    }

    withContext(Dispatchers.Main) {
        notifyGroupAdminSet(activity, rid, nid, promote)
    }
}
