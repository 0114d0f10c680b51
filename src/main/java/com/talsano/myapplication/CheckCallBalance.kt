/*
 * Looks up the configured miner's balance from a JSON endpoint and caches it in dollars. It then
 * passes the raw value to the page on the main thread, or -1 on any failure, and ends the call
 * engine's call when the balance is exactly zero.
 */
package com.talsano.myapplication

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun checkCallBalance(activity: MainActivity) {
    // -1 means unknown, and stays so on an empty miner id, a non-200 status, a missing field or
    // any exception.
    var balance = -1L
    try {
        val minerId = activity.configManager.getMinerId()
        if (minerId.isNotEmpty()) {
            val apiUrl = "https://explorer-api.example/api/v1/miners/$minerId/balance"
            val connection = (URL(activity.configManager.outsideUrl(apiUrl)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Accept", "application/json")
            }
            connection.connect()
            if (connection.responseCode == 200) {
                val text = connection.inputStream.bufferedReader(Charsets.UTF_8).readText()
                balance = JSONObject(text).optLong("balance_micro_usdc", -1L)
            }
            connection.disconnect()
        }
    } catch (e: Exception) {
        // Any failure leaves the balance at -1.
    }
    // The balance arrives in micro-units, so 2,500,000 becomes 2.5 dollars; the cache is not
    // touched when the balance is unknown.
    if (balance >= 0) activity.cachedBalanceUsd = balance / 1_000_000.0
    withContext(Dispatchers.Main) {
        activity.callJs("onCallBalanceChecked", balance)
    }
    // An empty balance ends a metered call.
    if (balance == 0L) DLTNForegroundService.instance?.callEngine?.endSiphonCall()
}
