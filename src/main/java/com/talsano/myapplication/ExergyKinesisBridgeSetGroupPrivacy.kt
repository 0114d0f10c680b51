/*
 * Stores a group's private flag, announces it to the other members with a "privacy" system
 * message, then reports the new value to the web layer on the main thread.
 */
package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun MainActivity.ExergyKinesisBridge.exergyKinesisBridgeSetGroupPrivacy(
    rid: String,
    isPrivate: Boolean,
    svc: DLTNForegroundService,
    activity: MainActivity
) {
    val meta = readGroupMeta(rid)
    meta.put("isPrivate", isPrivate)
    writeGroupMeta(rid, meta)

    // Recipients come from the metadata object just written, minus the local node.
    val members = metaMembers(meta).filter { it != svc.messenger.localNodeId() }

    val privacyMsg = JSONObject()
        .put("type", "sys")
        .put("action", "privacy")
        .put("isPrivate", isPrivate)
        .toString()

    // A failed send is ignored, and the UI callback still fires.
    try {
        svc.messenger.sendGroupMessage(rid, privacyMsg, members)
    } catch (_: Exception) {
        // Do nothing
    }

    withContext(Dispatchers.Main) {
        activity.callJs("onGroupPrivacySet", rid, isPrivate.toString())
    }
}
