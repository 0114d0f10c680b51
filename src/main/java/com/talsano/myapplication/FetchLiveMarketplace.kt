package com.talsano.myapplication

suspend fun MainActivity.fetchLiveMarketplace(response: String) {
    // Hand the response to the web UI
    callJs("onMarketplaceDataReceived", response)
}
