/*
 * Passes the room and member ids to the page's onGroupMemberRemoved handler.
 */
package com.talsano.myapplication

internal fun MainActivity.notifyGroupMemberRemoved(rid: String, nid: String) {
    callJs("onGroupMemberRemoved", rid, nid)
}
