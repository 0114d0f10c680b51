/*
 * Lets pages load inside the web view, except Stripe hosts, which open through an ACTION_VIEW
 * intent.
 */
package com.talsano.myapplication

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class TopUpWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
    }

    // Stripe pages are opened in an external browser instead of the billing view
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        val host = uri.host ?: return false
        // This is a substring match, so checkout.stripe.com is handed off; returning true cancels
        // the in-view load.
        return if (host.contains("stripe.com")) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        } else {
            false
        }
    }
}
