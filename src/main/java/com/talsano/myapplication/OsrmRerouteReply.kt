/*
 * Forwards body unchanged to the page's _navOsrmRerouteCallback, running the call on the main
 * dispatcher.
 */
package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun replyOsrmReroute(activity: MainActivity, body: String) {
    withContext(Dispatchers.Main) { activity.callJs("_navOsrmRerouteCallback", body) }
}
