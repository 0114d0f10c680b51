/*
 * Drives DLTNCallEngine calls between the app, as node A, and nodes B and C. The app side is
 * driven through the page bridge and the service's engine; the other side through b.calls and
 * c.calls. Results are read in three places: the page's onCallStateChanged calls, consumed in
 * order; the engines' states; and the call log rows in each node's database.
 * ShadowPeerConnection.connected is shared by all tests, so it is cleared before each one.
 */
package com.talsano.myapplication

import com.talsano.myapplication.DLTNCallEngine.CallState
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** A calls from the page; B and C answer with their own engines over the relay. */
@RunWith(RobolectricTestRunner::class)
class CallTest : AppAndTwoNodes() {

    /**
     * A getter reads service.callEngine at each use instead of holding the engine from when the
     * test object was built.
     */
    private val engine get() = service.callEngine

    @Before fun clearConnections() = ShadowPeerConnection.connected.clear()

    /**
     * page.await consumes page calls in order, so each state() returns the next reported state.
     * Argument 0 is the state name; later tests also read the dropped flag at 2 and the reason at
     * 3.
     */
    private fun state() = page.await("onCallStateChanged").getString(0)
    /**
     * getRecent is run in runBlocking so eventually can poll it as a plain condition.
     */
    private fun rows(db: ExergyDatabase) = runBlocking { db.callLogDao().getRecent() }

    /** A calls B from the page; B rings. */
    private fun ring() {
        page.bridge.startCall(b.id, false)
        assertEquals("CALLING", state())
        // B's engine must both ring and name A as the remote peer before the test lets B answer.
        eventually { b.calls.callState.value == CallState.RINGING && b.calls.remotePeer == a }
    }

    @Test fun callAcceptedConnectsBothAndEndingLogsItOnEach() {
        ring()
        b.calls.acceptIncomingCall(a)
        assertEquals("CONNECTED", state())
        eventually { b.calls.callState.value == CallState.CONNECTED }
        // The SDP went over the call socket: both peer connections hold both descriptions.
        eventually { ShadowPeerConnection.connected.size == 2 }
        page.bridge.endCall()
        assertEquals("ENDED", state())
        eventually { b.calls.callState.value == CallState.ENDED }
        eventually { rows(ExergyDatabase.getDatabase(app)).size == 1 && rows(b.db).size == 1 }
        // Ending the call from A leaves one row on each side: A's row is outgoing, names B as the
        // peer and is not marked dropped.
        assertEquals(listOf("OUT", b.id, "false"), rows(ExergyDatabase.getDatabase(app))[0].let { listOf(it.direction, it.peerNodeId, "${it.wasDropped}") })
        assertEquals("IN", rows(b.db)[0].direction)
    }

    @Test fun hangUpByTheOtherSideEndsBothAsEndedAndABeaconGoesOutDuringTheCall() {
        // Here B calls A, with video, so A rings and accepts through the bridge.
        b.calls.startCall(a, true)
        assertEquals("RINGING", state())
        page.bridge.acceptCall(b.id)
        assertEquals("CONNECTED", state())
        eventually { ShadowPeerConnection.connected.size == 2 }
        page.bridge.sendPositionBeacon("""{"lat":1.5,"lon":2.5}""")
        eventually { ShadowLog.getLogs().any { it.msg == "[BEACON] sent=true" } }
        b.calls.endCall()
        // A hang-up by the other side reports ENDED with the dropped flag false and the reason
        // "ended".
        assertEquals(listOf("ENDED", "false", "ended"), page.await("onCallStateChanged").let { listOf(it.getString(0), "${it.getBoolean(2)}", it.getString(3)) })
        eventually { rows(ExergyDatabase.getDatabase(app)).size == 1 && rows(b.db).size == 1 }
        assertEquals(listOf(false, false), listOf(rows(ExergyDatabase.getDatabase(app))[0].wasDropped, rows(b.db)[0].wasDropped))
    }

    @Test fun hangingUpAsTheCallConnectsStartsNoMediaAndThrowsNothing() {
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(uncaught) { uncaught += e } }
        val report = engine.onCallState
        // The callback is wrapped so that A ends the call as soon as CONNECTED is reported, making
        // the hang-up race with media setup. Any report the engine already had is still passed on.
        engine.onCallState = { p, s, d, r -> report?.invoke(p, s, d, r); if (s == "CONNECTED") engine.endCall() }
        try {
            page.bridge.startCall(b.id, true)
            eventually { b.calls.callState.value == CallState.RINGING }
            b.calls.acceptIncomingCall(a)
            eventually { engine.callState.value == CallState.ENDED && b.calls.callState.value == CallState.ENDED }
            eventually { rows(ExergyDatabase.getDatabase(app)).size == 1 && rows(b.db).size == 1 }
            // Waiting until the engine's scope has no child jobs lets any late coroutine fail
            // before the uncaught-exception list is checked.
            idleUntil { engine.scope.coroutineContext.job.children.none() }
            assertEquals(listOf(false, false), listOf(rows(ExergyDatabase.getDatabase(app))[0].wasDropped, rows(b.db)[0].wasDropped))
            assertEquals(emptyList<Throwable>(), synchronized(uncaught) { uncaught.toList() })
            assertEquals(null, engine.webRtc)
        } finally {
            // The engine callback and the default exception handler are restored even on failure,
            // so later tests see neither the wrapper nor the collecting handler.
            engine.onCallState = report
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test fun lostCallSocketEndsTheCallAsDroppedOnBoth() {
        ring()
        b.calls.acceptIncomingCall(a)
        assertEquals("CONNECTED", state())
        eventually { b.calls.callSocket != null }
        b.calls.callSocket!!.close()
        // Losing the call socket reports ENDED with the dropped flag true and the reason
        // "dropped"; B's row is then marked dropped too.
        assertEquals(listOf("ENDED", "true", "dropped"), page.await("onCallStateChanged").let { listOf(it.getString(0), "${it.getBoolean(2)}", it.getString(3)) })
        eventually { b.calls.callState.value == CallState.ENDED }
        eventually { rows(b.db).singleOrNull()?.wasDropped == true }
    }

    @Test fun rejectedCallEndsOnTheCaller() {
        ring()
        b.calls.rejectCall()
        assertEquals("ENDED", state())
        // A rejected call never connected, so the caller's single log row has a duration of 0.
        eventually { rows(ExergyDatabase.getDatabase(app)).singleOrNull()?.durationMs == 0L }
    }

    @Test fun callerCancelsWhileCalling() {
        ring()
        page.bridge.endCall()
        assertEquals("ENDED", state())
        eventually { b.calls.callState.value == CallState.ENDED }
    }

    @Test fun callSocketWithAWrongTokenIsRefused() {
        ring()
        val addr = b.calls.pendingInvites[a]!!.getString("addr")
        // The invite address is split at its last colon into host and port. A read of -1 means B
        // closed the socket without sending anything.
        openCallSocket(addr.substringBeforeLast(':'), addr.substringAfterLast(':').toInt(), "wrong").use {
            assertEquals(-1, it.getInputStream().read())
        }
        // The refused socket leaves A's call untouched: still CALLING and with no call socket.
        assertEquals(CallState.CALLING, engine.callState.value)
        assertEquals(null, engine.callSocket)
    }

    @Test fun inviteDuringACallIsRefusedAndTheCallGoesOn() {
        ring()
        b.calls.acceptIncomingCall(a)
        assertEquals("CONNECTED", state())
        c.calls.startCall(a, false)
        eventually { c.calls.callState.value == CallState.ENDED }
        // C's call to a busy A ends on C, while A stays connected to B.
        assertEquals(listOf(CallState.CONNECTED, b.id), listOf(engine.callState.value, engine.remotePeer))
    }

    @Test fun upgradeRegistersAndInvitesTheMembers() {
        ring()
        b.calls.acceptIncomingCall(a)
        eventually { b.calls.callState.value == CallState.CONNECTED && engine.callState.value == CallState.CONNECTED }
        // A invites C while in the call with B, which creates the room that A, B and C then report
        // as active.
        engine.upgradeToGroupCall(c.id, a, service.globalMesh!!, null)
        val room = engine.activeRoomId!!
        eventually { b.calls.activeRoomId == room && c.calls.activeRoomId == room }
        // C, newly invited, lists A and B as the other participants.
        assertEquals(setOf(a, b.id), c.calls.groupParticipants.value.toSet())
        assertTrue(b.id in engine.groupParticipants.value && c.id in engine.groupParticipants.value)
        // A and B, in the call, go to its LiveKit room (whose media cannot load here); C, idle, does not.
        eventually { ShadowLog.getLogsForTag(engine.TAG).count { it.msg.startsWith("[LIVEKIT] Fetching token room=$room ") } == 2 }
    }
}
