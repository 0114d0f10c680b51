package com.talsano.myapplication

suspend fun MainActivity.deliverMarketplaceData(response: String) {
    // Hand the response to the web UI
    callJs("onMarketplaceDataReceived", response)
}
