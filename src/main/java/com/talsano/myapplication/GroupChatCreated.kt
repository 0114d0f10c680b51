/*
 * Sends a created group's room id, JSON member list and name through callJs.
 */
package com.talsano.myapplication

import org.json.JSONArray

internal fun MainActivity.notifyGroupChatCreated(
    roomId: String,
    allMembers: List<String>,
    resolvedName: String
) {
    callJs("onGroupChatCreated", roomId, JSONArray(allMembers).toString(), resolvedName)
}
