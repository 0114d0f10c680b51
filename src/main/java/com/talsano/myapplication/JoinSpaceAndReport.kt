/*
 * Joins a group through the service and only logs a warning when joinGroup reports failure.
 */
package com.talsano.myapplication

suspend fun joinSpaceAndReport(svc: GlobalMeshService, rid: String, myId: String, activity: MainActivity) {
    val ok = svc.joinGroup(rid, myId)
    if (!ok) activity.sendToLog(">>> [SPACE] Apex registration failed for $rid after retries — group access may be degraded")
}
