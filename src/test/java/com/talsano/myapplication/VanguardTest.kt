/*
 * Drives the voice navigator through the page bridge. Speech input is fed as
 * ShadowSpeechRecognizer results and errors, spoken output is read from ShadowTextToSpeech, and
 * page callbacks are awaited through AppPage. Before each test, the outside base is set to a fresh
 * Relay, which is closed afterwards. The tests cover wake word and query, pause backchannels,
 * navigating answers, routes, road reports, streamed chat, on-device speech fallback and location
 * fixes.
 */
package com.talsano.myapplication

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.webkit.ValueCallback
import android.webkit.WebView
import com.google.android.gms.location.LocationResult
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** The voice navigator from the page; the outside servers are stubs/outside.py. */
@RunWith(RobolectricTestRunner::class)
class VanguardTest {

    private val app = RuntimeEnvironment.getApplication()
    private val relay = Relay()
    /**
     * Built in start(), after the outside base and identity exist, so the page works against both.
     */
    private lateinit var page: AppPage

    @Before fun start() {
        // Must come before AppPage is built, so every outside call in the test reaches this Relay.
        ConfigManager(app).setOutsideBase(relay.url)
        DLTNMessenger(app) // the node's identity, so that the navigator's account and recall run too
        page = AppPage()
    }

    @After fun stop() = relay.close()

    /** The recognizer hears [text]: a final result, or a partial one. */
    private fun hear(text: String, partial: Boolean = false) {
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        // Always the most recently created recognizer, so text goes to whichever session the app
        // opened last.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        if (partial) recognizer.triggerOnPartialResults(heard) else recognizer.triggerOnResults(heard)
    }

    /**
     * Null until the app has created a TextToSpeech instance.
     */
    private fun spoken() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText }

    @Test fun phraseAfterTheWakeWordIsAskedAndAnswered() {
        page.activity.setContentView(page.activity.webView) // its posts run once attached
        page.bridge.startWakeListening("Vanguard")
        // The heard wake word is lower case while the registered one is capitalised, yet
        // activation is still expected.
        hear("okay vanguard")
        page.await("_vanguardActivate")
        page.bridge.startVanguardQuery() // the page's answer to _vanguardActivate
        hear("how far is it")
        val query = page.await("_vanguardSpeechResult").getString(0)
        assertEquals("how far is it", query)
        page.bridge.vanguardQuery(query, "Heading north") // the page's answer to _vanguardSpeechResult
        // The answer must quote the query back word for word.
        assertTrue(page.await("_vanguardResponse").getString(0).contains("You asked: \"how far is it\""))
    }

    @Test fun pauseOnAContinuerSpeaksABackchannelAndJoinsTheRest() {
        page.bridge.startVanguardQuery()
        // A partial result that ends on "and" is held rather than sent.
        hear("call mom and", partial = true)
        // The main looper is advanced exactly VANGUARD_PAUSE_CHECK_DELAY_MS, so the pause check
        // runs before the session ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(page.activity.VANGUARD_PAUSE_CHECK_DELAY_MS))
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        // The spoken line must be one of VANGUARD_BACKCHANNELS.
        assertTrue(spoken() in page.activity.VANGUARD_BACKCHANNELS)
        shadowOf(Looper.getMainLooper()).idle() // backchannel done: a new session
        // The new session times out with nothing heard, and the held text is kept.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        hear("tell her I'm late") // the held text still ends on "and": chained into a third session
        // The held text and the new text are joined with a single space.
        assertEquals("call mom and tell her I'm late", page.await("_vanguardSpeechResult").getString(0))
    }

    @Test fun answerActionsNavigateAndOpenScreens() {
        page.bridge.vanguardQuery("take me to the central station", "")
        assertTrue(page.await("_vanguardResponse").getString(0).endsWith("Heading to central station."))
        val nav = page.await("_vanguardNavigate")
        // Navigation arguments come as latitude, longitude and then the destination label.
        assertEquals(listOf(52.3791, 4.9003), listOf(nav.getDouble(0), nav.getDouble(1)))
        assertEquals("central station", nav.getString(2))
        page.bridge.vanguardQuery("open settings", "")
        // "open settings" makes the page call go("settings") instead of navigating.
        assertEquals("settings", page.await("go").getString(0))
    }

    @Test fun routeAndTheRerouteOutcomes() {
        page.bridge.navRoute(4.90, 52.37, 4.77, 52.31)
        val route = JSONObject(page.await("_navOsrmCallback").getString(0)).getJSONArray("routes").getJSONObject(0)
        // The route distance is checked to within one metre.
        assertEquals(11_069.0, route.getDouble("distance"), 1.0)
        page.bridge.navReroute(4.90, 52.37, 4.77, 52.31)
        assertEquals("Ok", JSONObject(page.await("_navOsrmRerouteCallback").getString(0)).getString("code"))
        page.bridge.navReroute(4.90, 152.37, 4.77, 52.31) // HTTP 400
        // An HTTP refusal and an unreachable server both report the bare string "ERROR".
        assertEquals("ERROR", page.await("_navOsrmRerouteCallback").getString(0))
        ConfigManager(app).setOutsideBase("http://127.0.0.1:1") // nothing listens
        page.bridge.navReroute(4.90, 52.37, 4.77, 52.31)
        assertEquals("ERROR", page.await("_navOsrmRerouteCallback").getString(0))
    }

    @Test fun navReportIsAcceptedOrRefusedWithItsStatus() {
        page.bridge.navReport("pothole", "Hole in lane 2", 52.37, 4.90)
        assertEquals("ok", page.await("_navReportCallback").getString(0))
        page.bridge.navReport("pothole", "", 52.37, 4.90)
        // An empty description is refused, and the HTTP status is passed on after "error:".
        assertEquals("error:400", page.await("_navReportCallback").getString(0))
    }

    @Test fun typedChatStreamsItsPiecesAndARefusedTokenIsAuth() {
        page.bridge.pickChatAttachment()
        // Idling lets the posted picker request run, so a started activity is waiting for a
        // result.
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(page.activity).nextStartedActivityForResult
        val file = File(app.cacheDir, "note.txt").apply { writeText("hi") }
        shadowOf(page.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val attachment = page.await("onVanguardAttachmentPicked").getString(0)
        page.bridge.vanguardChat("hello there", attachment, "token-1")
        page.await("onVanguardDone")
        // Each delta is recorded as script text; wrapping its argument in brackets lets JSONArray
        // unescape the JavaScript string literal.
        val pieces = page.calls.filter { it.startsWith("onVanguardDelta(") }
            .map { JSONArray("[" + it.removePrefix("onVanguardDelta(").removeSuffix(");") + "]").getString(0) }
        // More than five pieces show the reply arrived as a stream, not as one message.
        assertTrue(pieces.size > 5)
        assertEquals("Stand-in chat, no language model. You wrote: \"hello there\". Attachment: note.txt (application/octet-stream).", pieces.joinToString(""))
        page.bridge.vanguardChat("hello", "", "")
        // An empty token makes the chat report "auth" through onVanguardError.
        assertEquals("auth", page.await("onVanguardError").getString(0))
    }

    @Test fun offlineVoiceSpeaksWhenTheCloudVoiceFails() {
        // Any script evaluated on this view returns the JSON-quoted "token-1", so reading the
        // token from the page succeeds.
        page.activity.webView = object : WebView(page.activity) { // the page holds a portal token
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                resultCallback?.onReceiveValue("\"token-1\"")
            }
        }
        // Nothing listens on this port, so the cloud voice request fails.
        ConfigManager(app).setOutsideBase("http://127.0.0.1:1")
        page.bridge.vanguardSpeak("Turn left ahead")
        idleUntil { spoken() == "Turn left ahead" }
        assertEquals("Turn left ahead", spoken())
        // The failed cloud engine must not be left marked as speaking.
        assertTrue(!page.activity.cloudPiperEngine.speaking)
    }

    @Test fun telemetryFixReachesThePage() {
        page.bridge.startNavTelemetry()
        val fix = Location("fused").apply { latitude = 52.37; longitude = 4.9; speed = 12f; bearing = 90f }
        // The fix goes straight into the telemetry callback, and idling runs the JavaScript it
        // posts.
        page.activity.navTelemetryCallback.onLocationResult(LocationResult.create(listOf(fix)))
        shadowOf(Looper.getMainLooper()).idle()
        // Floats appear in their Kotlin form, so speed 12f prints as 12.0 and bearing 90f as 90.0.
        assertTrue(page.calls.any { it.contains("_navUpdateTelemetry(52.37,4.9,12.0,90.0)") })
    }
}
