package com.talsano.myapplication

import android.annotation.SuppressLint
import android.app.Dialog
import android.webkit.WebView

/** The billing view: the portal's top-up page in a WebView over the app; Stripe pages leave for the browser. */
@SuppressLint("SetJavaScriptEnabled")
fun MainActivity.showTopUpView() = Dialog(this).apply {
    setContentView(WebView(this@showTopUpView).apply {
        settings.javaScriptEnabled = true
        webViewClient = TopUpWebViewClient(this@showTopUpView)
        loadUrl(configManager.outsideUrl("https://portal.example/topup"))
    })
    show()
}
