/*
 * After an optional delay, turns a notification tap into one JavaScript navigation call, run on
 * the UI thread.
 */
package com.talsano.myapplication

import kotlinx.coroutines.delay
import org.json.JSONObject

suspend fun openNotificationDeepLink(
    activity: MainActivity,
    delayMs: Long,
    chatNodeId: String,
    chatIsGroup: Boolean,
    jobId: String,
    screen: String
) {
    if (delayMs > 0) delay(delayMs)
    activity.runOnUiThread {
        fun q(s: String) = JSONObject.quote(s)
        // A non-empty chatNodeId wins over jobId: groups open with openGroupConv, direct chats
        // pass the id as both arguments, and a job navigates to screen and then sets
        // currentCaptureJobId.
        val js = if (chatNodeId.isNotEmpty() && chatIsGroup) {
            "javascript:openGroupConv(${q(chatNodeId)});"
        } else if (chatNodeId.isNotEmpty()) {
            "javascript:openConversation(${q(chatNodeId)}, ${q(chatNodeId)});"
        } else if (jobId.isNotEmpty()) {
            "javascript:go(${q(screen)});currentCaptureJobId=${q(jobId)};"
        } else {
            "javascript:go(${q(screen)});"
        }
        activity.webView.evaluateJavascript(js, null)
    }
}
