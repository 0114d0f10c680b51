/*
 * Sends onVanguardError through callJs with the connection's status code, so code 404 gives "http
 * 404".
 */
package com.talsano.myapplication

import java.net.HttpURLConnection

fun vanguardSendHttpError(activity: MainActivity, conn: HttpURLConnection) {
    activity.callJs("onVanguardError", "http ${conn.responseCode}")
}
