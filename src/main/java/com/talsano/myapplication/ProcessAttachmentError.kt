/*
 * Sends a failed attachment read to onAttachmentPicked as JSON with an "error" field, or "read
 * failed" when the message is null.
 */
package com.talsano.myapplication

import org.json.JSONObject

internal fun MainActivity.processAttachmentError(e: Exception) {
        callJs("onAttachmentPicked", JSONObject().put("error", e.message ?: "read failed").toString())
    }
