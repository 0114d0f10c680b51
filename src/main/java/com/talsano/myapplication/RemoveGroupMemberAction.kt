/*
 * Removes one node from a group's stored metadata, then tells the other members and the UI. The
 * metadata is read through the bridge, its members and admins arrays are rebuilt without the node
 * id, and the result is written back before a system message is sent. The activity callback runs
 * on the main thread after that.
 */
package com.talsano.myapplication

import org.json.JSONArray
import org.json.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.removeGroupMemberAction(
    bridge: MainActivity.ExergyKinesisBridge, rid: String, nid: String,
    svc: DLTNForegroundService, activity: MainActivity
) {
    val metaObj = bridge.readGroupMeta(rid)
    // Without a members array the function returns before anything is written, sent or notified.
    val membersArr = metaObj.optJSONArray("members") ?: return
    val newMembers = JSONArray()
    for (i in 0 until membersArr.length()) {
        val m = membersArr.getString(i)
        if (m != nid) newMembers.put(m)
    }
    metaObj.put("members", newMembers)
    // A missing admins array counts as empty, so the written meta always has one afterwards.
    val adminsArr = metaObj.optJSONArray("admins") ?: JSONArray()
    val newAdmins = JSONArray()
    for (i in 0 until adminsArr.length()) {
        val a = adminsArr.getString(i)
        if (a != nid) newAdmins.put(a)
    }
    metaObj.put("admins", newAdmins)
    bridge.writeGroupMeta(rid, metaObj)

    val sysMsg = JSONObject()
        .put("type", "sys")
        .put("action", "member_removed")
        .put("nodeId", nid)
        .toString()

    val myId = svc.messenger.localNodeId()
    // Targets come from the meta read again after the write, minus the local node id.
    val targets = bridge.metaMembers(bridge.readGroupMeta(rid)).filter { it != myId }
    // A failed send is caught here, so the activity is still notified.
    try { svc.messenger.sendGroupMessage(rid, sysMsg, targets) } catch (_: Exception) {}
    withContext(Dispatchers.Main) {
        activity.notifyGroupMemberRemoved(rid, nid)
    }
}
