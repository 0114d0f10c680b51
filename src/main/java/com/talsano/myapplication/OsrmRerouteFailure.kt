/*
 * Tells the page a reroute failed by calling _navOsrmRerouteCallback with ERROR on Main.
 */
package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun replyOsrmRerouteFailure(activity: MainActivity) {
    withContext(Dispatchers.Main) { activity.callJs("_navOsrmRerouteCallback", "ERROR") }
}
