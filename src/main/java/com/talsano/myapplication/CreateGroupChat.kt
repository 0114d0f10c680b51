package com.talsano.myapplication

import androidx.lifecycle.lifecycleScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * createGroupChat — orchestrates creating a new group chat:
 *   1. Derives a unique room ID (GRP_CHAT_xxxxxxxx)
 *   2. Joins the mesh group locally
 *   3. Invites each member to the mesh group in the background
 *   4. Sends a GroupChatInvite payload (with initial member list) to each member
 *   5. Writes the local GroupMeta
 *   6. Notifies UI on success
 */
suspend fun createGroupChat(
    memberIdsJson: String,
    svc: DLTNForegroundService,
    globalMesh: GlobalMeshService,
    bridge: MainActivity.ExergyKinesisBridge,
    activity: MainActivity
) {
    try {
        // Accepts either a plain JSONArray of member IDs or an object {name, members}
        val name: String?
        val members: List<String>
        // Leading whitespace is ignored, so a padded object is still read as the {name, members}
        // form.
        if (memberIdsJson.trimStart().startsWith('{')) {
            val payload = JSONObject(memberIdsJson)
            // A blank or absent name becomes null, which selects the default display name below.
            name = payload.optString("name", null)?.takeIf { it.isNotBlank() }
            val arr = payload.getJSONArray("members")
            members = (0 until arr.length()).map { arr.getString(it) }
        } else {
            val arr = JSONArray(memberIdsJson)
            members = (0 until arr.length()).map { arr.getString(it) }
            name = null
        }

        // The first 8 UUID characters are hex before the first hyphen, e.g. "GRP_CHAT_3F2A9C1B".
        val roomId = "GRP_CHAT_" + UUID.randomUUID().toString()
            .take(8).uppercase()
        val myId = svc.messenger.localNodeId()

        // Join the group myself first
        val joined = globalMesh.joinGroup(roomId, myId)
        // On failure nothing is sent to members and no metadata is written.
        if (!joined) {
            withContext(Dispatchers.Main) {
                activity.reportGroupRegistrationFailed(roomId)
            }
            return
        }

        // Invite each member to the mesh group in the background
        for (memberId in members) {
            // These launches are not awaited, so invite messages below may be sent before the
            // joins finish.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                activity.joinGroupMember(globalMesh, roomId, memberId)
            }
        }

        // Send invite messages to each member
        val invitePayload = JSONObject().apply {
            put("room_id",  roomId)
            // The roster sent to members includes the creator.
            put("members",  JSONArray(members + myId))
            put("inviter",  myId)
            put("name",     name ?: "")
        }.toString()

        for (memberId in members) {
            svc.messenger.sendGroupChatInvite(memberId, roomId, invitePayload)
        }

        // Store group metadata locally
        val allMembers = members + myId
        // Without a name this gives e.g. "Group · 3F2A9C1B".
        val displayName = name ?: "Group \u00b7 ${roomId.substringAfter("GRP_CHAT_").take(8)}"
        bridge.writeGroupMeta(roomId, JSONObject().apply {
            put("members",   JSONArray(allMembers))
            put("name",      displayName)
            put("admins",    JSONArray(listOf(myId)))
            put("isPrivate", false)
            put("createdBy", myId)
            put("createdAt", System.currentTimeMillis())
        })

        withContext(Dispatchers.Main) {
            activity.notifyGroupChatCreated(roomId, allMembers, displayName)
        }

    } catch (e: Exception) {
        // Malformed JSON and send failures land here; background invites already launched keep
        // running.
        withContext(Dispatchers.Main) {
            activity.reportGroupCreateFailure(e)
        }
    }
}
