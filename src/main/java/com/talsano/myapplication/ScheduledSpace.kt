package com.talsano.myapplication

import android.content.Context
import org.json.JSONObject

/** A Space set for a later start, as ScheduledSpaceStore keeps it; [role] is this node's. */
data class ScheduledSpace(
    val roomId: String,
    val title: String,
    val startMs: Long,
    val hostId: String,
    val coHosts: List<String>,
    val role: String,
    val isPublic: Boolean,
) {
    /** One room at one start time; derived, never stored. */
    val eventId: String get() = "${roomId}_$startMs"
}

/**
 * An incoming `space_scheduled` (the Space, as ScheduledSpaceStore writes it) or `space_cancelled`
 * ({eventId}) signal, kept in this node's list with its reminder; false for other types.
 */
internal fun receiveSpaceSchedule(context: Context, myId: String, type: String, payload: String): Boolean {
    when (type) {
        "space_scheduled" -> ScheduledSpaceStore.fromJson(JSONObject(payload)).let {
            ScheduledSpaceStore.save(context, it.copy(role = if (myId in it.coHosts) "cohost" else "listener"))
        }
        "space_cancelled" -> ScheduledSpaceStore.remove(context, JSONObject(payload).getString("eventId"))
        else -> return false
    }
    return true
}
