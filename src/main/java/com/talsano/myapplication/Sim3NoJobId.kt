/*
 * Tells the page that position sync failed with a fixed no-job-id reason.
 */
package com.talsano.myapplication

suspend fun sim3NoJobId(activity: MainActivity) {
    activity.callJs("onPositionSyncFailed", "no job_id_hex")
}
