/*
 * Tells the room's other members that the group was deleted, then drops the room from the stored
 * "rooms" JSON map and updates the UI on the main thread. The send is best-effort, so local
 * deletion still happens if it fails.
 */
package com.talsano.myapplication

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends `{"type":"sys","action":"group_deleted"}` to the other members, then
 * removes the persisted room and updates the UI on the main thread.
 */
internal suspend fun deleteGroup(
    svc: DLTNForegroundService,
    bridge: MainActivity.ExergyKinesisBridge,
    rid: String,
    activity: MainActivity,
) {
    val myId = svc.messenger.localNodeId()
    // Removes the local node so the notice goes only to other members.
    val other = bridge.metaMembers(bridge.readGroupMeta(rid)).filterNot { it == myId }
    val deletedJson = JSONObject()
        .put("type", "sys").put("action", "group_deleted").toString()
    try {
        svc.messenger.sendGroupMessage(rid, deletedJson, other)
    } catch (e: Exception) {
    }
    val prefs = activity.getSharedPreferences("group_rooms", Context.MODE_PRIVATE)
    // A missing or unparseable rooms string becomes an empty object, so the write below is still
    // valid JSON.
    val rooms = try {
        JSONObject(prefs.getString("rooms", "{}") ?: "{}")
    } catch (e: Exception) {
        JSONObject()
    }
    rooms.remove(rid)
    prefs.edit().putString("rooms", rooms.toString()).apply()
    withContext(Dispatchers.Main) { notifyGroupDeleted(activity, rid) }
}
