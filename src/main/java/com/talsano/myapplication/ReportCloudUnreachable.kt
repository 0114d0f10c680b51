/*
 * Logs the IOException's message as a cloud failure, announcing a fallback to local port 8003.
 */
package com.talsano.myapplication

import java.io.IOException

fun reportCloudUnreachable(activity: MainActivity, cloud: IOException) {
    activity.sendToLog("[LNES-11] Cloud unreachable (${cloud.message}) — routing over local DLTN TCP:8003…")
}
