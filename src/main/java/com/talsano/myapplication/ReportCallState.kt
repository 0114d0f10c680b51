/*
 * Tells the page that a call's state changed, naming the peer by its stored alias.
 */
package com.talsano.myapplication

suspend fun reportCallState(
    activity: MainActivity,
    peer: String,
    state: String,
    dropped: Boolean,
    reason: String
) {
    // With no alias, or if the lookup throws, the first eight characters of the peer id are shown
    // instead.
    val peerName = try {
        val db = ExergyDatabase.getDatabase(activity.applicationContext)
        db.nodeBookDao().aliasOf(peer)
            ?: peer.take(8)
    } catch (_: Exception) { peer.take(8) }
    activity.callJs("onCallStateChanged", state, peerName, dropped, reason)
}
