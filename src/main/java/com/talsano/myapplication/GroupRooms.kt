/*
 * Keeps each group chat's metadata as one JSON object per room, with all rooms stored together as
 * one SharedPreferences string, and applies incoming group signals to it. receiveGroupSignal
 * routes an invite to receiveGroupInvite and a room's sys notice to receiveGroupNotice. Each
 * handler reads the room's meta, changes it, writes it back and tells the page when one is
 * attached. Every write rewrites the whole rooms string.
 */
package com.talsano.myapplication

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Group chat meta, in SharedPreferences `group_rooms` / `rooms`:
 * {roomId: {members, name, admins, isPrivate, createdBy, createdAt}}.
 * The bridge's readGroupMeta / writeGroupMeta / metaMembers are this object.
 */
internal object GroupRooms {
    private fun prefs(context: Context) = context.getSharedPreferences("group_rooms", Context.MODE_PRIVATE)

    /**
     * A missing or unparsable stored value gives an empty object, so a corrupt store reads as
     * having no groups.
     */
    private fun all(context: Context): JSONObject =
        try { JSONObject(prefs(context).getString("rooms", "{}") ?: "{}") } catch (_: Exception) { JSONObject() }

    /** The meta of [roomId], mutable; empty when the group is unknown. */
    fun read(context: Context, roomId: String): JSONObject = all(context).optJSONObject(roomId) ?: JSONObject()

    /**
     * Re-reads all rooms at write time and replaces only this room's entry, so other rooms stay as
     * they are now. apply saves asynchronously.
     */
    @Synchronized fun write(context: Context, roomId: String, meta: JSONObject) {
        prefs(context).edit().putString("rooms", all(context).put(roomId, meta).toString()).apply()
    }

    /**
     * Removing an unknown room rewrites the store unchanged.
     */
    @Synchronized fun remove(context: Context, roomId: String) {
        prefs(context).edit().putString("rooms", all(context).apply { remove(roomId) }.toString()).apply()
    }

    /**
     * A missing key gives an empty list.
     */
    fun list(meta: JSONObject, key: String): List<String> =
        meta.optJSONArray(key)?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()

    /**
     * Duplicate ids in the stored array collapse here, keeping first-seen order.
     */
    fun members(meta: JSONObject): List<String> = list(meta, "members").distinct()

    /**
     * Takes the text after GRP_CHAT_ (the whole id when that prefix is absent) and keeps its first
     * 8 characters, e.g. GRP_CHAT_ab12cd34ef gives "Group · ab12cd34".
     */
    fun defaultName(roomId: String) = "Group \u00b7 ${roomId.substringAfter("GRP_CHAT_").take(8)}"
}

/** A group chat invite: the group joins this node's meta, and the node registers with the relay. */
internal suspend fun receiveGroupInvite(context: Context, myId: String, payload: String,
                                        globalMesh: GlobalMeshService?, page: MainActivity?) {
    val invite = JSONObject(payload)
    // getString throws when room_id is missing, so such an invite fails before anything is stored.
    val rid = invite.getString("room_id")
    val meta = GroupRooms.read(context, rid)
    val members = GroupRooms.list(invite, "members")
    val inviter = invite.optString("inviter")
    // The invite's member list replaces the stored list outright instead of being merged with it.
    meta.put("members", JSONArray(members))
    // A non-blank invited name always wins. Otherwise an existing name is kept, and only a group
    // with no name gets the default.
    if (invite.optString("name").isNotBlank() || !meta.has("name")) {
        meta.put("name", invite.optString("name").ifBlank { GroupRooms.defaultName(rid) })
    }
    // The inviter becomes the first admin only when no admins are stored. createdBy marks the meta
    // as already set up, so isPrivate and createdAt are set only once.
    if (!meta.has("admins")) meta.put("admins", JSONArray(listOf(inviter)))
    if (!meta.has("createdBy")) meta.put("isPrivate", false).put("createdBy", inviter).put("createdAt", System.currentTimeMillis())
    GroupRooms.write(context, rid, meta)
    // The meta is saved before the relay join, so a failed join only logs and the group still
    // exists locally. With no relay, registration is skipped.
    if (globalMesh != null && !globalMesh.joinGroup(rid, myId)) {
        page?.sendToLog(">>> [GROUP_CHAT] Apex registration failed for $rid")
    }
    page?.notifyGroupChatCreated(rid, members, meta.getString("name"))
}

/** A `{"type":"sys"}` notice of a group's member: this node's meta follows it, and the page is told. */
internal fun receiveGroupNotice(context: Context, rid: String, payload: String, page: MainActivity?) {
    val notice = JSONObject(payload)
    val meta = GroupRooms.read(context, rid)
    val nid = notice.optString("nodeId")
    // Builds the stored list under key with every copy of nid removed.
    fun without(key: String) = JSONArray(GroupRooms.list(meta, key).filter { it != nid })
    when (val action = notice.optString("action")) {
        "member_added" -> {
            // nid is added only when absent, so a repeated notice does not duplicate it.
            if (nid !in GroupRooms.list(meta, "members")) meta.put("members", JSONArray(GroupRooms.list(meta, "members") + nid))
            page?.callJs("onGroupMemberAdded", rid, nid)
        }
        "member_removed", "member_left" -> {
            // A removed or departed member also loses admin rights.
            meta.put("members", without("members")).put("admins", without("admins"))
            page?.notifyGroupMemberRemoved(rid, nid)
        }
        "admin_promoted", "admin_demoted" -> {
            val promote = action == "admin_promoted"
            // Promotion drops any existing copy and appends nid, so it appears once, at the end;
            // demotion removes every copy.
            meta.put("admins", if (promote) JSONArray(GroupRooms.list(meta, "admins").filter { it != nid } + nid) else without("admins"))
            page?.let { notifyGroupAdminSet(it, rid, nid, promote) }
        }
        "privacy" -> {
            meta.put("isPrivate", notice.optBoolean("isPrivate"))
            page?.callJs("onGroupPrivacySet", rid, notice.optBoolean("isPrivate").toString())
        }
        "rename" -> {
            meta.put("name", notice.optString("name"))
            page?.renameGroupNotify(page, rid, notice.optString("name"))
        }
        "group_deleted" -> {
            // Returns before the final write, which would otherwise recreate the deleted room's
            // meta.
            GroupRooms.remove(context, rid)
            page?.let { notifyGroupDeleted(it, rid) }
            return
        }
        else -> return
    }
    // Only the handled actions reach this write; an unknown action returned without touching
    // storage.
    GroupRooms.write(context, rid, meta)
}

/** Hands on a group signal (an invite, or a member's notice); false when [type] is none. */
internal suspend fun receiveGroupSignal(context: Context, myId: String, type: String, payload: String, room: String?,
                                        globalMesh: GlobalMeshService?, page: MainActivity?): Boolean {
    // A group_sys signal with no room is not handled and returns false, like an unknown type.
    when {
        type == "group_chat_invite" -> receiveGroupInvite(context, myId, payload, globalMesh, page)
        type == "group_sys" && room != null -> receiveGroupNotice(context, room, payload, page)
        else -> return false
    }
    return true
}
