package com.talsano.myapplication

/**
 * Notify the WebView that a group has been deleted.
 */
fun notifyGroupDeleted(activity: MainActivity, rid: String) {
    // Passes rid unchanged to the WebView's onGroupDeleted handler.
    activity.callJs("onGroupDeleted", rid)
}
