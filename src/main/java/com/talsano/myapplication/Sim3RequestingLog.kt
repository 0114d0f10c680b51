/*
 * Writes one log line saying a cloud Sim(3) alignment request is starting.
 */
package com.talsano.myapplication

suspend fun sim3RequestingLog(activity: MainActivity) {
    activity.sendToLog("[LNES-11] Requesting Sim(3) alignment (cloud)…")
}
