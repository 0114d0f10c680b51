/*
 * Tells the page that position sync failed because the mesh reply could not be parsed.
 */
package com.talsano.myapplication

suspend fun sim3UnparseableReply(activity: MainActivity) {
    activity.callJs("onPositionSyncFailed", "local mesh: unparseable reply")
}
