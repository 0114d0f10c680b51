/*
 * Renames a group in its stored metadata, sends a sys rename message to the other members, then
 * notifies the UI on the main thread.
 */
package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun renameGroup(
    bridge: MainActivity.ExergyKinesisBridge,
    rid: String,
    name: String,
    service: DLTNForegroundService,
    activity: MainActivity,
) {
    val meta = bridge.readGroupMeta(rid)
    meta.put("name", name)
    bridge.writeGroupMeta(rid, meta)
    val sys = JSONObject()
        .put("type", "sys")
        .put("action", "rename")
        .put("name", name)
        .toString()
    val selfId = service.messenger.localNodeId()
    // Members are taken from the metadata after it was rewritten, and the local node is left out.
    val members = bridge.metaMembers(bridge.readGroupMeta(rid)).filter { it != selfId }
    try {
        service.messenger.sendGroupMessage(rid, sys, members)
    } catch (_: Exception) {}
    withContext(Dispatchers.Main) {
        activity.renameGroupNotify(activity, rid, name)
    }
}
