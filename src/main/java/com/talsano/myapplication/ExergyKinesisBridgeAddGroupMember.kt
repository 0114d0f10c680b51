/*
 * Adds a node to a stored group and tells everyone involved. The group meta is read, extended and
 * written back, then the mesh service joins the node to the group. After that the invitee gets an
 * invite and the remaining members get a sys message. Last, the page is notified on the main
 * thread.
 */
package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Adds the member to the stored group meta, sends the invitee a room invite and pushes
// the updated member list to the other members as a sys message.
suspend fun exergyKinesisBridgeAddGroupMember(bridge: MainActivity.ExergyKinesisBridge, rid: String, nid: String, globalMesh: GlobalMeshService, svc: DLTNForegroundService, activity: MainActivity) {
    val meta = bridge.readGroupMeta(rid); val array = meta.optJSONArray("members") ?: JSONArray()
    val members = (0 until array.length()).map { array.getString(it) }
    // A node that is already a member returns early, so no invite, sys message or page callback is
    // sent.
    if (nid in members) return
    array.put(nid); meta.put("members", array)
    bridge.writeGroupMeta(rid, meta)
    globalMesh.joinGroup(rid, nid)
    val meNodeId = svc.messenger.localNodeId()
    // The array already holds the new node, so the invite lists the full updated membership.
    val inviteNotif = JSONObject().put("room_id", rid).put("members", array).put("inviter", meNodeId).put("name", meta.optString("name")).toString()
    // A failed invite is only logged, and the members are still notified.
    try { svc.messenger.sendGroupChatInvite(nid, rid, inviteNotif) } catch (e: Exception) { activity.sendToLog(">>> [GROUP] Invite to ${nid.take(8)} failed: ${e.message}") }
    val sysMsg = JSONObject().put("type", "sys").put("action", "member_added").put("nodeId", nid).toString()
    // The meta is read again after the write, and the local node is left out so it does not
    // message itself.
    val nodesToNotify = bridge.metaMembers(bridge.readGroupMeta(rid)).filter { it != meNodeId }
    try { svc.messenger.sendGroupMessage(rid, sysMsg, nodesToNotify) } catch (_: Exception) {}
    withContext(Dispatchers.Main) { activity.callJs("onGroupMemberAdded", rid, nid) }
}
