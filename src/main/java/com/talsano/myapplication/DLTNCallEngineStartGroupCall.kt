/*
 * Builds one group_invite JSON payload naming the room, the inviter and the full member list, and
 * sends that same payload to each recipient in others.
 */
package com.talsano.myapplication

import org.json.JSONArray
import org.json.JSONObject

internal fun sendGroupInvites(roomId: String, myNodeId: String, members: List<String>, others: List<String>, engine: DLTNCallEngine) {
        val inv = JSONObject()
            .put("room_id", roomId)
            .put("inviter", myNodeId)
            .put("members", JSONArray(members))
            .toString()
        // If globalSignal is null, no invite is sent.
        others.forEach { m -> engine.globalSignal?.invoke(m, "group_invite", inv) }
    }
