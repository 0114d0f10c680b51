/*
 * Sends the chat attachment's JSON, as a string, to onVanguardAttachmentPicked.
 */
package com.talsano.myapplication

import org.json.JSONObject

internal fun MainActivity.processChatAttachmentPicked(obj: JSONObject) {
        callJs("onVanguardAttachmentPicked", obj.toString())
    }
