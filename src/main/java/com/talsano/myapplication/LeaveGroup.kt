/*
 * Removes the local node from a group's stored member list, tells the remaining members, drops the
 * room from saved preferences and then notifies the JavaScript side on the main thread.
 */
package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun leaveGroup(svc: DLTNForegroundService, bridge: MainActivity.ExergyKinesisBridge, rid: String, activity: MainActivity) {
    val self = svc.messenger.localNodeId()
    val meta = bridge.readGroupMeta(rid)
    val membersArr = meta.optJSONArray("members") ?: org.json.JSONArray()
    val updated = org.json.JSONArray()
    for (i in 0 until membersArr.length()) {
        val id = membersArr.getString(i)
        if (id != self) updated.put(id)
    }
    meta.put("members", updated)
    bridge.writeGroupMeta(rid, meta)
    val leaveMsg = org.json.JSONObject().put("type", "sys").put("action", "member_left").put("nodeId", self).toString()
    // Recipients come from a fresh read of the metadata just written, with self filtered out
    // again. A failed send is ignored so the local cleanup still runs.
    val recipients = bridge.metaMembers(bridge.readGroupMeta(rid)).filter { it != self }
    try { svc.messenger.sendGroupMessage(rid, leaveMsg, recipients) } catch (_: Exception) {}
    val prefs = activity.getSharedPreferences("group_rooms", android.content.Context.MODE_PRIVATE)
    // Unreadable saved rooms JSON becomes an empty object, which then overwrites the stored value.
    val roomsJson = try { org.json.JSONObject(prefs.getString("rooms", "{}") ?: "{}") } catch (_: Exception) { org.json.JSONObject() }
    roomsJson.remove(rid)
    prefs.edit().putString("rooms", roomsJson.toString()).apply()
    withContext(Dispatchers.Main) {
        notifyGroupLeft(activity, rid)
    }
}
