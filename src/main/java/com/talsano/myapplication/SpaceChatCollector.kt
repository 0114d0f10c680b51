package com.talsano.myapplication

import kotlinx.coroutines.flow.FlowCollector

class SpaceChatCollector(
    private val activity: MainActivity
) : FlowCollector<Triple<String, String, String>> {
    override suspend fun emit(value: Triple<String, String, String>) {
        val (sender, msg, ts) = value
        // Backslashes are escaped before quotes so the added escapes aren't doubled, since each
        // value sits in a single-quoted JS string, where a raw line break would end the script.
        val escSender = sender.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
        val escMsg = msg.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
        val escTs = ts.replace("\\", "\\\\").replace("'", "\\'")
        activity.runOnUiThread {
            // The guard makes this a no-op when the page defines no handler.
            activity.webView.evaluateJavascript(
                "if(window.onSpaceChatReceived)onSpaceChatReceived('$escSender','$escMsg','$escTs');",
                null
            )
        }
    }
}
