package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Delete a NodeBook entry and notify the WebView.
 */
suspend fun deleteFromNodeBook(activity: MainActivity, nodeId: String) {
    // The delete runs on the caller's dispatcher. The WebView is told only after it returns.
    val dao = ExergyDatabase.getDatabase(activity).nodeBookDao()
    dao.delete(nodeId)
    withContext(Dispatchers.Main) {
        activity.callJs("onNodeBookDeleted", nodeId)
    }
}
