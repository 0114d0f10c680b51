/*
 * Forwards a group rename to the JavaScript callback onGroupRenamed.
 */
package com.talsano.myapplication

internal fun MainActivity.renameGroupNotify(activity: MainActivity, rid: String, name: String) {
    activity.callJs("onGroupRenamed", rid, name)
}
