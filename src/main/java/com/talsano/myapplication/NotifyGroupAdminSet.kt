/*
 * Passes a room's admin change to JavaScript, promote as text.
 */
package com.talsano.myapplication

internal fun notifyGroupAdminSet(activity: MainActivity, rid: String, nid: String, promote: Boolean) {
    activity.callJs("onGroupAdminSet", rid, nid, promote.toString())
}
