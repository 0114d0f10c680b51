package com.talsano.myapplication

import android.media.AudioManager
import android.os.Looper
import android.view.View
import com.talsano.myapplication.DLTNCallEngine.CallState
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The call screen as CallActivity shows it, over the service's engine; signals are recorded. */
@RunWith(RobolectricTestRunner::class)
class CallScreenTest {

    private val service = Robolectric.buildService(DLTNForegroundService::class.java).create().get()
    private val engine = service.callEngine
    private val sent = CopyOnWriteArrayList<String>().also { s -> engine.sendSignal = { _, type, _ -> s += type } }

    private val opened = mutableListOf<ActivityController<CallActivity>>()
    private fun open() = ComposeUi(Robolectric.buildActivity(CallActivity::class.java).also { opened += it }.setup().get())

    /**
     * Ends the screens' compositions and runs what that posts: all test classes share one sandbox,
     * and a Compose dispatch left on the main looper at a test's end is dropped, stalling recomposition.
     */
    @After fun close() {
        opened.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun screenIn(state: CallState): ComposeUi {
        engine.setCallState(state, "peer0001")
        return open()
    }

    @Test fun ringingScreenAcceptsAndDeclines() {
        val closedPort = ServerSocket(0).use { it.localPort }
        engine.pendingInvites["peer0001"] = JSONObject().put("addr", "localhost:$closedPort").put("token", "t")
        val ui = screenIn(CallState.RINGING)
        assertTrue("Incoming call" in ui.texts())
        ui.click("Accept")
        // Nothing listens at the invite's address and there is no global rail, so the call ends.
        eventually { sent.take(2) == listOf("call_accept", "call_end") && engine.callState.value == CallState.ENDED }
        screenIn(CallState.RINGING).click("Decline")
        eventually { "call_reject" in sent && engine.callState.value == CallState.ENDED }
    }

    @Test fun callingScreenCancels() {
        val ui = screenIn(CallState.CALLING)
        assertTrue("Calling…" in ui.texts())
        ui.click("Cancel")
        assertEquals(listOf("call_end"), sent)
    }

    @Test fun spaceScreenShowsTheSpaceAndTheHostPromotesARaisedHand() {
        val me = engine.myNodeId
        engine.joinSpace("SPACE_T", me, true)
        engine.spaceRoster.value = listOf(me, "speaker1", "listener1")
        engine.spaceSpeakers.value = setOf("speaker1")
        engine.spaceRaised.value = setOf("listener1")
        engine.updateSpaceName("listener1", "Lee")
        val ui = open()
        assertTrue("Live Space" in ui.texts())
        ui.clickHaving("Lee")
        ui.click("Promote")
        eventually { "listener1" in engine.spaceSpeakers.value }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> engineField(name: String) = engine.field(name).get(engine) as T

    @Test fun aCallBecomingAGroupAndAPinnedPeerShowTheirVideoOnTheMainTile() {
        engineField<MutableStateFlow<Boolean>>("_isVideoCall").value = true
        val ui = screenIn(CallState.CONNECTED)
        engineField<MutableStateFlow<List<String>>>("_groupParticipants").value = listOf("peer0001", "bobby02")
        ui.clickHaving("bobby02")
        // The pinned peer's video moves to the main tile; the peer it replaced gets a thumbnail of its own.
        val renderers = engineField<Map<String, View>>("participantRenderers")
        assertTrue(renderers["bobby02"]!!.isAttachedToWindow && renderers["peer0001"]!!.isAttachedToWindow)
    }

    @Test fun connectedBarMutesSwitchesTheSpeakerAndEnds() {
        val ui = screenIn(CallState.CONNECTED)
        ui.click("Mute")
        assertTrue(engine.muted)
        ui.click("Speaker")
        @Suppress("DEPRECATION") assertTrue(service.getSystemService(AudioManager::class.java).isSpeakerphoneOn)
        ui.click("End")
        assertEquals(listOf("call_end"), sent)
        assertEquals(CallState.ENDED, engine.callState.value)
    }
}
