/*
 * Forwards a contact's old and new node id to the page.
 */
package com.talsano.myapplication

internal fun notifyContactNodeIdCorrected(activity: MainActivity, oldNodeId: String, newNodeId: String) {
    activity.callJs("onContactNodeIdCorrected", oldNodeId, newNodeId)
}
