package com.talsano.myapplication

suspend fun reportCallState(
    activity: MainActivity,
    capturedPeer: String,
    capturedState: String,
    capturedDropped: Boolean,
    capturedReason: String
) {
    // Shows the node-book alias if it is non-blank, otherwise the first 8 characters of the peer
    // id. A database error uses the same fallback.
    val peerName = try {
        val db = ExergyDatabase.getDatabase(activity.applicationContext)
        db.nodeBookDao().aliasOf(capturedPeer)
            ?: capturedPeer.take(8)
    } catch (_: Exception) { capturedPeer.take(8) }
    activity.callJs("onCallStateChanged", capturedState, peerName, capturedDropped, capturedReason)
}
