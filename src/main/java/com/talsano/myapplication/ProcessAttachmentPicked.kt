/*
 * Sends the picked attachment's JSON, as a string, to onAttachmentPicked.
 */
package com.talsano.myapplication

import org.json.JSONObject

internal fun MainActivity.processAttachmentPicked(obj: JSONObject) {
        callJs("onAttachmentPicked", obj.toString())
    }
