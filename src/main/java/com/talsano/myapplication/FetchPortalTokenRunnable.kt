/*
 * Bridges the WebView's JavaScript callback to a suspended coroutine: run must execute on the
 * WebView's thread, and the callback later hands the stored token back.
 */
package com.talsano.myapplication

import kotlinx.coroutines.CancellableContinuation

/**
 * Reads the portal token the PWA keeps in localStorage (`portal_token`, else `portal_api_key`)
 * through the WebView and resumes the waiting coroutine with it, or with "" when none is stored.
 */
class FetchPortalTokenRunnable(
    private val activity: MainActivity,
    private val cont: CancellableContinuation<String>
) : Runnable {
    override fun run() {
        activity.webView.evaluateJavascript(
            "(localStorage.getItem('portal_token') || localStorage.getItem('portal_api_key') || '')"
        ) { value ->
            // evaluateJavascript hands back a JSON string literal, so strip the surrounding quotes
            val token = value?.trim('"') ?: ""
            // The isActive check skips resuming once the waiting coroutine has been cancelled.
            if (cont.isActive) cont.resumeWith(Result.success(token))
        }
    }
}
