/*
 * Works like processAttachmentError, but sends the error to onVanguardAttachmentPicked instead.
 */
package com.talsano.myapplication

import org.json.JSONObject

internal fun MainActivity.processChatAttachmentError(e: Exception) {
        callJs("onVanguardAttachmentPicked", JSONObject().put("error", e.message ?: "read failed").toString())
    }
