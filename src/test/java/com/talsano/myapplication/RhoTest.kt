/*
 * Checks the Rho pipeline with Robolectric's native graphics, so bitmaps hold real pixels and can
 * be compressed and drawn. The tests cover the SemanticDelta wire form, RhoEngine's seed upload
 * with retry, and DLTNCallEngine taking a seed URL and deltas from its LiveKit space into a
 * RhoCanvasRenderer. They also cover publishing from the camera tap, RhoAvatarGenerator, and the
 * mesh profile photo. Uploads go to a Relay acting as the outside server, so URLs the code
 * publishes can be fetched back and compared byte for byte.
 */
package com.talsano.myapplication

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.util.Base64
import android.widget.ImageView
import com.google.mlkit.vision.common.InputImage
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.LocalVideoTrack
import com.talsano.myapplication.lnes16.FaceMeshExtractor
import com.talsano.myapplication.lnes16.LandmarkPoint
import com.talsano.myapplication.lnes16.RhoAvatarGenerator
import com.talsano.myapplication.lnes16.RhoCanvasRenderer
import com.talsano.myapplication.lnes16.RhoEngine
import com.talsano.myapplication.lnes16.S3Uploader
import com.talsano.myapplication.lnes16.SemanticDelta
import com.talsano.myapplication.lnes16.toWireBytes
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RhoTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * With ms = 0 this runs only the main-looper tasks already due; larger values also advance the
     * clock.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A picture: red left half, blue right half. */
    private fun photo(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.BLUE)
        // Columns with x below w / 2 are red. In a 200-pixel-wide photo that means columns 0 to
        // 99.
        Canvas(this).apply { clipRect(0, 0, w / 2, h); drawColor(Color.RED) }
    }

    @Test fun deltaWireFormCarriesChangedPointsAndRefusesMalformedBytes() {
        // Three points, the middle one marked unchanged.
        val delta = SemanticDelta(7L, true, listOf(LandmarkPoint(0, 1.5f, -2f, 3f),
            LandmarkPoint(1, 0f, 0f, 0f, changed = false), LandmarkPoint(467, 640f, 480f, -0.25f)), 2)
        val bytes = delta.toWireBytes()
        // The decoded delta equals the original minus the unchanged point, so only changed points
        // travel.
        assertEquals(delta.copy(points = delta.points.filter { it.changed }), SemanticDelta.fromWireBytes(bytes))

        assertNull(SemanticDelta.fromWireBytes(bytes.copyOf(12)))
        assertNull(SemanticDelta.fromWireBytes(bytes.copyOf(bytes.size - 1)))
        // A cut to 12 bytes, a cut of one byte, and a changed first byte must all decode to null,
        // not a partial delta.
        assertNull(SemanticDelta.fromWireBytes(bytes.copyOf().also { it[0] = 0x17 }))
    }

    @Test fun seedUploadRetriesThenTheOutsideServerServesItBack() {
        // Nothing listens on the outside port at first, so the first upload attempt fails.
        val port = ServerSocket(0).use { it.localPort }
        ConfigManager(app).setOutsideBase("http://127.0.0.1:$port")
        val urls = CopyOnWriteArrayList<String>()
        val deltas = CopyOnWriteArrayList<SemanticDelta>()
        val engine = RhoEngine(app)
        engine.start("node-a", RhoEngine.newSessionId(), { urls += it }, { deltas += it })
        // 4608 bytes, the NV21 size for 64×48: a 3072-byte Y plane plus a 1536-byte interleaved
        // chroma plane.
        val frame = ByteArray(64 * 48 * 3 / 2) { (it % 200).toByte() }
        engine.processFrame(frame, 64, 48, 0)
        idle()
        // A "retry 1" log proves the first upload attempt failed before any server existed.
        eventually { ShadowLog.getLogsForTag("RhoEngine").any { "retry 1" in it.msg } }
        // The relay now listens on that same port, so the retried upload can succeed.
        Relay("--port", "$port").use {
            eventually { urls.isNotEmpty() }
            assertTrue(urls[0].startsWith("http://127.0.0.1:$port/"))
            // Robolectric's YuvImage writes no JPEG bytes, so the same upload is checked with a real one.
            assertArrayEquals(RhoEngine.nv21ToJpeg(frame, 64, 48), URL(urls[0]).readBytes())
            val jpeg = ByteArrayOutputStream().also { photo(64, 48).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            val sent = S3Uploader("https://explorer-api.example", ConfigManager(app)::outsideUrl).upload("node-a", "s1", jpeg)
            // A Success result's publicUrl must serve back exactly the uploaded bytes.
            assertArrayEquals(jpeg, URL((sent as S3Uploader.UploadResult.Success).publicUrl).readBytes())
        }
        assertTrue(deltas.single().isSeedFrame)
        // The seed delta carries all 468 landmark points.
        assertEquals(468, deltas[0].points.size)
        engine.stop()
    }


    @Test fun seedUrlAndDeltasFromTheCallDrawTheMovedFaceIntoTheViewAndMakeTheAvatar() = Relay().use { relay ->
        ConfigManager(app).setOutsideBase(relay.url)
        val seed = photo(200, 200)
        val png = ByteArrayOutputStream().also { seed.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val url = (S3Uploader("https://explorer-api.example", ConfigManager(app)::outsideUrl).upload("peer", "s1", png) as S3Uploader.UploadResult.Success).publicUrl
        val sent = CopyOnWriteArrayList<SemanticDelta>()
        // Extracts landmarks from the seed photo; after idle, sent[0] holds them.
        FaceMeshExtractor({ sent += it }).process(InputImage.fromBitmap(seed, 0))
        idle()
        // Every landmark moves 20 pixels to the right.
        val moved = sent[0].points.map { it.copy(x = it.x + 20f) }

        val engine = DLTNCallEngine(app, "me") { null }
        val renderer = RhoCanvasRenderer()
        engine.setRhoRenderer(renderer)
        // The call engine gets, in order, the seed delta, the seed URL and the moved delta, as it
        // would from a peer.
        feed(engine.lkSpace!!, "rho.delta" to sent[0].toWireBytes(), "rho.seed" to url.toByteArray(),
            "rho.delta" to SemanticDelta(1L, false, moved, moved.size).toWireBytes())
        // Polls until the avatar file exists, which shows the seed was downloaded and processed.
        eventually { idle(); engine.rhoAvatarFile() != null }
        // Attached after the seed arrived, as when the Rho view is shown again.
        val view = ImageView(app)
        renderer.attachToView(view)
        idle(1000)
        val shown = (view.drawable as BitmapDrawable).bitmap
        // In the seed, x = 110 is blue. The renderer shows red there because it warps the face so
        // that it samples x = 90, which is red.
        assertEquals(Color.RED, shown.getPixel(110, 100))   // in the face, moved right by 20
        assertEquals(Color.BLUE, shown.getPixel(110, 5))    // outside the face, as the seed
        engine.release(renderer)
        // A seed still queued as the view goes starts no frame loop.
        renderer.onSeedReceived("peer", seed)
        engine.release(renderer)
        idle(100)
        // The renderer's private "looping" flag is read by reflection after 100 ms of looper time.
        assertFalse(renderer.field("looping").getBoolean(renderer))
    }

    @Test fun rhoStartTapsTheCameraUploadsTheSeedAndPublishesItsUrl() = Relay().use { relay ->
        ConfigManager(app).setOutsideBase(relay.url)
        val engine = DLTNCallEngine(app, "me") { null }
        val lk = engine.lkSpace!!
        lk.field("localVideoTrack").set(lk, bare(LocalVideoTrack::class.java))
        // The room and track are filled in by reflection so toggleRho finds a video track and a
        // local participant.
        lk.room = bare(Room::class.java).also { it.field("localParticipant").set(it, bare(LocalParticipant::class.java)) }
        engine.toggleRho(RhoCanvasRenderer())
        val (w, h) = 64 to 48
        // Makes a direct buffer of the given size, fills it with one value, and rewinds it for
        // reading.
        val plane = { size: Int, v: Int -> ByteBuffer.allocateDirect(size).apply { repeat(size) { put(v.toByte()) }; rewind() } }
        // An I420 frame: a 3072-byte Y plane of 90, and U and V planes of 768 bytes each (values
        // 60 and 200), with strides w and w / 2.
        val frame = VideoFrame(JavaI420Buffer.wrap(w, h, plane(w * h, 90), w, plane(w * h / 4, 60), w / 2, plane(w * h / 4, 200), w / 2, null), 0, 0L)
        (lk.field("rhoFrameSink").get(lk) as VideoSink).onFrame(frame)
        idle()
        // The room has no LiveKit engine behind it, so the publish ends in its error path.
        eventually { ShadowLog.getLogsForTag("DLTNCallEngine").any { ">>> [LIVEKIT] sendRhoSeed" in it.msg } }
        // The uploaded seed's URL is the text after "→ " in the "seed ready" log. It must be on
        // the relay and fetchable.
        val ready = ShadowLog.getLogsForTag("RhoEngine").single { "seed ready" in it.msg }.msg.substringAfter("→ ")
        assertTrue(ready.startsWith(relay.url))
        URL(ready).readBytes()
        engine.toggleRho(RhoCanvasRenderer())
        // Toggling Rho off removes the frame sink.
        assertNull(lk.field("rhoFrameSink").get(lk))
    }

    @Test fun avatarFileIsWrittenFromAPhoto() {
        val face = photo(300, 400)
        // Lays the 468 points in rows of 20. Point i sits at x = 100 + (i % 20) * 5 and y = 120 +
        // (i / 20) * 7; for example, point 21 is at (105, 127).
        val points = (0 until 468).map { LandmarkPoint(it, 100f + it % 20 * 5f, 120f + it / 20 * 7f, 0f) }
        val file = RhoAvatarGenerator.generateAndSave(app, face, points)
        assertEquals(File(app.filesDir, "rho_avatar.png"), file)
        assertTrue(RhoAvatarGenerator.exists(app))
        val avatar = file!!.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(300, avatar.width)
        // The avatar keeps the photo's width, but at the first landmark, (100, 120), its pixel
        // differs from the photo's.
        assertNotEquals(face.getPixel(100, 120), avatar.getPixel(100, 120))
    }

    @Test fun pickedPhotoBecomesTheMeshProfilePicture() {
        val page = AppPage()
        val jpeg = ByteArrayOutputStream().also { photo(300, 400).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        page.bridge.meshProfilePhoto(Base64.encodeToString(jpeg, Base64.NO_WRAP))
        val shown = Base64.decode(page.await("onProfilePictureUpdated").getString(0), Base64.DEFAULT)
        assertArrayEquals(File(app.filesDir, "profile_picture.jpg").readBytes(), shown)
        // The picture shown on the page is the file now stored as profile_picture.jpg, and the
        // config records its path.
        assertEquals(File(app.filesDir, "profile_picture.jpg").path, ConfigManager(app).profilePicturePath)
    }
}
