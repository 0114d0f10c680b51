/*
 * Sends a spoken navigation query to a remote endpoint together with a context string and hands
 * the reply to the UI. The context always starts with navContext, then adds at most five recent
 * mesh calls from the local call log and the user's personal instructions and keywords. When
 * deviceFingerprint is non-empty, it also adds an account snapshot and prior exchanges, and
 * afterwards stores the new exchange. The reply is split into spoken text, delivered on the main
 * thread, and an optional trailing ACTION: line, which is dispatched after delivery. An exception
 * escaping the outer try is logged and reported through vanguardNavError on the main thread.
 */
package com.talsano.myapplication

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Vanguard navigation query.
 *
 * Makes a POST to /api/v1/vanguard-nav with the query and a context string
 * assembled from navContext, recent mesh calls, the linked account snapshot,
 * prior exchanges and the user's personal instructions. The spoken response
 * is handed to the UI, an optional ACTION: line is dispatched and the
 * exchange is ingested for later recall.
 *
 * @param query       The query string to send to Vanguard.
 * @param navContext  Navigation context string the request context starts with.
 */
suspend fun MainActivity.vanguardNavQuery(
    query: String,
    navContext: String,
) {
    // The outer try covers the whole flow, including dispatch and ingest. The inner tries around
    // the optional context sections turn their own failures into "" so the main request still goes
    // out.
    try {
    // Recent mesh calls from the local call log.
    // The string states explicitly that these are not carrier calls.
    val vcRecent = try {
        // A database failure here only drops the call section; it never aborts the query.
        val dao = ExergyDatabase.getDatabase(applicationContext).callLogDao()
        // At most five entries are kept, in whatever order getRecent returns them.
        val entries = dao.getRecent().take(5)
        if (entries.isEmpty()) "" else {
            val now = System.currentTimeMillis()
            buildString {
                append("Recent Meshwave mesh calls (not phone carrier calls):\n")
                entries.forEach { e ->
                    val age = now - e.startMs
                    // Integer division floors every step: 3,700,000 ms is 61 minutes, giving "1h
                    // ago", and 1,500 minutes gives "1d ago".
                    val mins = age / 60_000
                    val ageStr = when {
                        mins < 60 -> "${mins}m ago"
                        mins < 1440 -> "${mins / 60}h ago"
                        else -> "${mins / 1440}d ago"
                    }
                    // A dropped call shows "dropped" in place of a duration; otherwise 125,000 ms
                    // renders as "2m 5s".
                    val dur = if (e.wasDropped) "dropped" else "${e.durationMs / 60_000}m ${(e.durationMs / 1000) % 60}s"
                    // A blank alias falls back to the first eight characters of the peer node id.
                    val peer = e.peerAlias.ifBlank { e.peerNodeId.take(8) }
                    append("- ${e.direction.lowercase()} ${if (e.hadVideo) "video" else "voice"} call with $peer, $dur, $ageStr\n")
                }
            }
        }
    } catch (_: Exception) { "" }

    // Only this branch fetches account data and recalled exchanges and ingests the result; the
    // else branch sends the query without them.
    if (deviceFingerprint.isNotEmpty()) {
        // Account grounding: fetch live data from the portal if the device
        // is linked to a named account.
        // 2s timeout — if the portal is slow/down, we get "" and inject nothing.
        val accountGrounding = try {
            // Both context fetches use the default GET with 2-second limits. A non-200 status or
            // any network or JSON error yields "", and that section is left out.
            val snapUrl = URL(configManager.outsideUrl("https://portal.example/api/account/snapshot?fingerprint=$deviceFingerprint"))
            val conn = snapUrl.openConnection() as HttpURLConnection
            conn.connectTimeout = 2_000
            conn.readTimeout    = 2_000
            if (conn.responseCode == 200) {
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                // An unlinked account yields nothing; among the optional fields, counts are added
                // only when positive and strings only when non-empty.
                if (json.optBoolean("linked", false)) {
                    val name    = json.optString("display_name",  "the driver")
                    val balance = json.optString("balance_usdc",  "0.00")
                    val jobs    = json.optInt("active_jobs",       0)
                    val drops   = json.optInt("drops_count",        0)
                    val lastJob = json.optString("latest_job",     "")
                    val lastDrop= json.optString("latest_drop",    "")
                    buildString {
                        append("Driver's account: $name.")
                        // The escaped dollar sign is a literal character before the balance, not a
                        // string template.
                        append(" Balance: \$$balance USDC.")
                        if (jobs > 0)    append(" Active jobs: $jobs.")
                        if (lastJob.isNotEmpty()) append(" Latest job: $lastJob.")
                        if (drops > 0)   append(" Music drops: $drops.")
                        if (lastDrop.isNotEmpty()) append(" Latest drop: $lastDrop.")
                    }
                } else ""
            } else ""
        } catch (_: Exception) { "" }

        // Driver memory recall — surfaces what was discussed in past sessions.
        // Same 2s timeout contract as accountGrounding above.
        val driverMemory = try {
            val url = URL(configManager.outsideUrl("https://portal.example/api/xlmp/vanguard/recall?fingerprint=$deviceFingerprint&limit=4"))
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 2_000
            conn.readTimeout    = 2_000
            if (conn.responseCode == 200) {
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                val arr  = json.optJSONArray("exchanges")
                // Each recalled exchange becomes a "Driver:" line and a "You:" line; a missing key
                // prints as empty text through optString.
                if (arr != null && arr.length() > 0) buildString {
                    append("Prior conversation with this driver:\n")
                    for (i in 0 until arr.length()) {
                        val ex = arr.getJSONObject(i)
                        append("Driver: ${ex.optString("query")}\n")
                        append("You: ${ex.optString("response")}\n")
                    }
                } else ""
            } else ""
        } catch (_: Exception) { "" }

        // Sections follow a fixed order, each after a blank line, and empty or blank ones are
        // skipped.
        val fullContext = buildString {
            append(navContext)
            if (accountGrounding.isNotEmpty()) append("\n\n$accountGrounding")
            if (driverMemory.isNotEmpty())     append("\n\n$driverMemory")
            if (vcRecent.isNotEmpty())         append("\n\n$vcRecent")
            val instr = vocalFP.systemInstructions()
            val kw    = vocalFP.keywords()
            if (instr.isNotBlank()) append("\n\nPersonal instructions from the user: $instr")
            if (kw.isNotBlank())    append("\n\nUser context keywords: $kw")
        }

        // Response, action and fingerprint are kept for the dispatch and
        // ingest steps that follow the UI update.
        var finalResponse = ""
        var finalAction   = ""
        var finalTarget   = ""
        // Ingest below uses this copy of the fingerprint, taken before the request.
        val accountFp     = deviceFingerprint

        val url  = URL(configManager.outsideUrl("https://explorer-api.example/api/v1/vanguard-nav"))
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod  = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 6_000
        // The main request allows 6 seconds to connect and 20 to read, much longer than the
        // 2-second context fetches.
        conn.readTimeout    = 20_000
        conn.doOutput       = true

        // quote returns an escaped, quoted JSON string, so quotes or newlines in the query or
        // context still give a valid body.
        val qJson = JSONObject.quote(query)
        val cJson = JSONObject.quote(fullContext)
        val body  = "{\"query\":$qJson,\"context\":$cJson}"
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

        // On a non-200 status nothing is parsed, and an empty response and action are passed on
        // without an error.
        if (conn.responseCode == 200) {
            val json        = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val rawResponse = json.optString("response", "")
            val lines       = rawResponse.lines()
            // Only the last ACTION: line is used, but every ACTION: line is removed from the
            // spoken text.
            val actionLine  = lines.lastOrNull { it.trimStart().startsWith("ACTION:") }
            val spokenLines = lines.filter { !it.trimStart().startsWith("ACTION:") }
            // The remaining lines are trimmed, joined with spaces, and runs of whitespace are
            // collapsed to one space.
            finalResponse   = spokenLines.joinToString(" ") { it.trim() }
                .replace(Regex("\\s{2,}"), " ").trim()
            if (actionLine != null) {
                // Splitting "ACTION:open:map:layer" gives the verb "open" and the target
                // "map:layer", because later parts are rejoined with colons; "ACTION:" alone gives
                // an empty verb, and nothing is dispatched.
                val parts  = actionLine.trim().split(":")
                finalAction = if (parts.size >= 2) parts[1].trim() else ""
                finalTarget = if (parts.size >= 3) parts.drop(2).joinToString(":").trim() else ""
            }
        }
        conn.disconnect()
        // The UI callback runs on the main thread and receives the text even when it is empty.
        withContext(Dispatchers.Main) {
            deliverVanguardResponse(finalResponse)
        }

        if (finalAction.isNotEmpty()) {
            // Dispatch happens after delivery, back on the calling coroutine's context.
            vanguardDispatchAction(finalAction, finalTarget)
        }

        // Exchange ingest: store the exchange so later sessions can recall it.
        if (finalResponse.isNotEmpty() && accountFp.isNotEmpty()) {
            // An exchange is stored only when a spoken response came back.
            ingestVanguardExchange(accountFp, query, finalResponse)
        }
    } else {
        // Without a fingerprint, no portal requests are made and the exchange is not stored.
        val vocalContext = vocalFP.systemInstructions()
        val kw           = vocalFP.keywords()
        val fullContext  = buildString {
            append(navContext)
            if (vcRecent.isNotEmpty()) append("\n\n$vcRecent")
            if (vocalContext.isNotBlank()) append("\n\nPersonal instructions from the user: $vocalContext")
            if (kw.isNotBlank())           append("\n\nUser context keywords: $kw")
        }
        var spokenResp = ""
        var verb       = ""
        var target     = ""

        val url  = URL(configManager.outsideUrl("https://explorer-api.example/api/v1/vanguard-nav"))
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod  = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 6_000
        conn.readTimeout    = 20_000
        conn.doOutput       = true

        val qJson = JSONObject.quote(query)
        val cJson = JSONObject.quote(fullContext)
        val body  = "{\"query\":$qJson,\"context\":$cJson}"
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

        // Errors thrown while reading the status or parsing the body go to the outer catch.
        if (conn.responseCode == 200) {
            val json        = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val rawResponse = json.optString("response", "")
            // Parse optional ACTION: line — same logic as authenticated path.
            val lines       = rawResponse.lines()
            val actionLine  = lines.lastOrNull { it.trimStart().startsWith("ACTION:") }
            spokenResp      = lines.filter { !it.trimStart().startsWith("ACTION:") }
                .joinToString(" ") { it.trim() }
                .replace(Regex("\\s{2,}"), " ").trim()
            if (actionLine != null) {
                val parts  = actionLine.trim().split(":")
                verb   = if (parts.size >= 2) parts[1].trim() else ""
                target = if (parts.size >= 3) parts.drop(2).joinToString(":").trim() else ""
            }
        }
        conn.disconnect()
        withContext(Dispatchers.Main) {
            deliverVanguardResponse(spokenResp)
        }
        // The action is dispatched after delivery, as in the other branch, but no ingest follows.
        if (verb.isNotEmpty()) {
            vanguardDispatchAction(verb, target)
        }
    }
    } catch (e: Exception) {
        // The exception class and message are logged with the stack trace before the error is
        // reported on the main thread.
        Log.e("MainActivity", "[VANGUARD_NAV_ERROR] ${e.javaClass.simpleName}: ${e.message}", e)
        withContext(Dispatchers.Main) {
            vanguardNavError()
        }
    }
}
