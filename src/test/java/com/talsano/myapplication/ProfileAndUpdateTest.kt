/*
 * Drives the app through AppPage: each test calls a bridge method and then awaits the named page
 * callback, reading its JSON arguments. A fresh Relay serves as the outside server, so uploads,
 * APK downloads and the top-up page all go to it. Files, preferences and the onboarding store live
 * on between tests. For that reason stop resets onboarding, and the gallery test checks exact
 * files in filesDir.
 */
package com.talsano.myapplication

import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** The profile, account, voice note, update and top-up jobs, from the page, with the outside stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ProfileAndUpdateTest {

    private val app = RuntimeEnvironment.getApplication()
    private val relay = Relay()
    private lateinit var page: AppPage

    @Before fun start() {
        // Points the outside server at this test's relay before the page is built.
        ConfigManager(app).setOutsideBase(relay.url)
        page = AppPage()
    }

    @After fun stop() {
        // The onboarding store outlives the test's application: the later tests start not onboarded.
        runBlocking { UserPreferencesRepository(app).setOnboardingComplete(false) }
        relay.close()
    }

    /**
     * Gives the same unwrapped Base64 form that the page callbacks carry.
     */
    private fun b64(vararg bytes: Byte) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    @Test fun galleryAddsChoiceAndRemovalKeepTheChosenPicture() {
        for (n in 1..3) {
            page.bridge.addProfileImage(b64(n.toByte()))
            assertEquals(b64(n.toByte()), page.await("onProfilePictureUpdated").getString(0))
            // The gallery callback's second argument is the chosen slot as a string. Each newly
            // added image becomes the choice, so after the third add it is "2".
            assertEquals((n - 1).toString(), page.await("onProfileGalleryUpdated").getString(1))
        }
        // Chooses the first image again, so the picture goes back to byte 1.
        page.bridge.setActiveProfileImage(0)
        assertEquals(b64(1), page.await("onProfilePictureUpdated").getString(0))
        page.await("onProfileGalleryUpdated")
        // Removing slot 1 moves the third image down; the stored choice, slot 0, stays the picture.
        page.bridge.removeProfileGalleryImage(1)
        assertEquals(b64(1), page.await("onProfilePictureUpdated").getString(0))
        val gallery = page.await("onProfileGalleryUpdated")
        assertEquals(JSONArray(listOf(b64(1), b64(3))).toString(), gallery.getString(0))
        assertEquals("0", gallery.getString(1))
        // profile_picture.jpg holds the chosen image's bytes. With two images left, the file for
        // slot index 2 no longer exists.
        assertArrayEquals(byteArrayOf(1), File(app.filesDir, "profile_picture.jpg").readBytes())
        assertFalse(File(app.filesDir, "profile_pic_2.jpg").exists())
        // Removing a slot before the chosen one keeps the chosen picture, one slot lower.
        page.bridge.addProfileImage(b64(4))
        page.await("onProfileGalleryUpdated")
        // The gallery is now [1, 3, 4], and slot 1 (image 3) is chosen.
        page.bridge.setActiveProfileImage(1)
        page.await("onProfileGalleryUpdated")
        page.bridge.removeProfileGalleryImage(0)
        assertEquals(b64(3), page.await("onProfilePictureUpdated").getString(0))
        // Removing slot 0 leaves [3, 4], and the choice follows image 3 down to slot 0.
        assertEquals("0", page.await("onProfileGalleryUpdated").getString(1))
    }

    @Test fun identityReachesThePageAndThePortalKeyLinksTheDevice() {
        page.pageLoaded()
        // The id is quoted as a JSON string, and the page expects it as both arguments of
        // onDeviceIdentityReady.
        val id = JSONObject.quote(DLTNMessenger(app).localNodeId())
        assertTrue(page.calls.any { it.contains("onDeviceIdentityReady($id,$id)") })
        page.bridge.setPortalAccount("key-1")
        assertEquals("[KYC] Device fingerprint linked to account", page.await("onLog").getString(0))
        // The portal key is kept in the "talsano_portal" preferences under api_key.
        assertEquals("key-1", app.getSharedPreferences("talsano_portal", Context.MODE_PRIVATE).getString("api_key", ""))
    }

    @Test fun completedOnboardingReachesThePage() {
        page.bridge.completeOnboarding()
        assertTrue(page.await("syncOnboardingStatus").getBoolean(0))
    }

    @Test fun voiceNotesAreHandedOnWhenStoppedOrCapped() {
        val bridge = page.bridge
        // Starts a recording and waits for the page to hear of it. It then writes one byte into
        // the recorder's file, since the shadow writes nothing, and returns the recorder.
        fun record(audio: Byte): MediaRecorder {
            bridge.startVoiceNoteRecording()
            page.await("onVoiceNoteRecordingStarted")
            bridge.voiceRecordFile!!.writeBytes(byteArrayOf(audio))  // the shadow recorder writes no audio
            return bridge.voiceRecorder!!
        }
        record(7)
        bridge.stopVoiceNoteRecording()
        assertEquals(b64(7), page.await("onVoiceNoteReady").getString(0))
        val capped = record(8)
        // The recorder is capped at 5000 ms. Firing the max-duration info event hands on the note
        // just as a manual stop does.
        assertEquals(5_000, shadowOf(capped).maxDuration)
        shadowOf(capped).infoListener.onInfo(capped, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
        assertEquals(b64(8), page.await("onVoiceNoteReady").getString(0))
    }

    @Test fun receivedVoiceNoteIsPlayedThenDeleted() {
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        // Every shadow player reports a 500 ms clip, and the last player created is captured for
        // the state check.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        page.bridge.playVoiceNote(b64(7, 7))
        eventually {
            // Each poll advances the main looper by 100 ms until the player reaches END, which
            // means it played to the end and was released.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            player?.state == ShadowMediaPlayer.State.END
        }
        // The temporary file written for playback must be gone afterwards.
        assertTrue(app.cacheDir.list()!!.none { it.startsWith("recv_voice_") })
    }

    private fun downloadLines(): List<String> {
        val lines = mutableListOf<String>()
        // Collects callback lines up to the first one that is neither "downloading" nor a progress
        // step, meaning "installing" or an error.
        do lines += page.await("onApkDownloadProgress").getString(0) while (lines.last() == "downloading" || lines.last().startsWith("progress:"))
        return lines
    }

    @Test fun downloadReportsProgressThenOpensTheInstaller() {
        val apk = ByteArray(300_000) { it.toByte() }
        (URL("${relay.url}/latest.apk").openConnection() as HttpURLConnection).run {
            // Publishes 300,000 bytes on the relay as the latest APK, so the download has
            // something to fetch.
            requestMethod = "PUT"; doOutput = true; outputStream.write(apk); assertEquals(200, responseCode)
        }
        // Without this permission the download stops at once, as the next test shows.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        page.bridge.downloadLatestApk("")
        val lines = downloadLines()
        assertEquals("downloading", lines.first())
        assertEquals(listOf("progress:100", "installing"), lines.takeLast(2))
        val install = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer is opened with ACTION_VIEW and the APK MIME type, and the downloaded file
        // matches the published bytes.
        assertArrayEquals(apk, File(app.cacheDir, "apk_updates/TalsaNo-latest.apk").readBytes())
    }

    @Test fun downloadErrorsReachThePage() {
        page.bridge.downloadLatestApk("")
        assertTrue(page.await("onApkDownloadProgress").getString(0).startsWith("error:Tap Allow"))
        // A missing install permission sends the user to the unknown-sources settings screen and
        // reports an error that starts with "Tap Allow".
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(page.activity).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        page.bridge.downloadLatestApk("")  // nothing published: the server refuses
        assertEquals(listOf("downloading", "error:Server returned HTTP 404"), downloadLines())
    }

    @Test fun stripeLinkOfTheTopUpPageLeavesTheApp() {
        page.bridge.openTopUp()
        // The top-up dialog is shown from a posted task, so the main looper must run first.
        shadowOf(Looper.getMainLooper()).idle()
        val view = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val pageUrl = shadowOf(view).lastLoadedUrl
        assertEquals("${relay.url}/topup", pageUrl)
        // Fetches the top-up page's HTML and takes the first https link to the payment site.
        val link = Regex("href=\"(https://[^\"]*stripe\\.com[^\"]*)\"").find(URL(pageUrl).readText())!!.groupValues[1]
        // Asks the dialog's WebViewClient to handle a user-tapped GET in the main frame.
        fun open(url: String) = shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertFalse(open(pageUrl))
        assertTrue(open(link))
        // The top-up page itself stays in the WebView, while the payment link is opened outside
        // the app with that exact URI.
        assertEquals(Uri.parse(link), shadowOf(page.activity).nextStartedActivity.data)
    }
}
