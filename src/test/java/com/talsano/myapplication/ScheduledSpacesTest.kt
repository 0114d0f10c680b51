/*
 * Schedules Spaces through the page bridge and reads the results back from the list call, the
 * shadow AlarmManager and the shadow NotificationManager. B's messenger passes every signal to
 * receiveSpaceSchedule, so a co-host announcement lands in B's ScheduledSpaceStore the same way it
 * does in the service.
 */
package com.talsano.myapplication

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app (A: service, page, bridge) schedules Spaces; B is a co-host's node on the same relay. */
@RunWith(RobolectricTestRunner::class)
class ScheduledSpacesTest : AppAndTwoNodes() {

    private val hour = 3_600_000L

    // B's node keeps the Space signals as the service does.
    @Before fun keepSpaceSignals() { b.messenger.onSignal = { _, type, payload, _ -> receiveSpaceSchedule(b.context, b.id, type, payload) } }

    /**
     * Sends the Space as JSON (title, start time, co-host ids) and returns the event id the bridge
     * gives back.
     */
    private fun schedule(title: String, startMs: Long, vararg coHosts: String) = page.bridge.scheduleSpace(
        JSONObject().put("title", title).put("startMs", startMs).put("coHosts", JSONArray(coHosts.toList())).toString())

    @Test fun twoSpacesListInStartOrderCancelDropsTheAlarmAndTheReminderNotifies() {
        val now = System.currentTimeMillis()
        val late = schedule("Late show", now + 2 * hour)
        val early = schedule("Morning", now + hour)
        val listed = JSONArray(page.bridge.listScheduledSpaces())
        // The later Space was scheduled first but is listed second, so the list is sorted by start
        // time.
        assertEquals(listOf(early, late), (0 until listed.length()).map { listed.getJSONObject(it).getString("eventId") })

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertEquals(2, alarms.scheduledAlarms.size)
        page.bridge.cancelScheduledSpace(late)
        assertEquals(1, JSONArray(page.bridge.listScheduledSpaces()).length())
        // Cancelling removes that Space's alarm, leaving only the one due in an hour.
        assertEquals(listOf(now + hour), alarms.scheduledAlarms.map { it.triggerAtMs })

        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // Firing the alarm and running the looper posts exactly one reminder, on the Space
        // channel.
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("dltn_space_channel_v1", posted.channelId)
        assertEquals("Your Space is starting", shadowOf(posted).contentTitle)
    }

    @Test fun coHostNodeKeepsTheAnnouncedSpaceUntilItIsCancelled() {
        val eventId = schedule("Crew talk", System.currentTimeMillis() + hour, b.id)
        eventually { ScheduledSpaceStore.all(b.context).isNotEmpty() }
        val kept = ScheduledSpaceStore.all(b.context).single()
        // B keeps the Space as co-host, with A as host.
        assertEquals(listOf(eventId, "cohost", a), listOf(kept.eventId, kept.role, kept.hostId))

        page.bridge.cancelScheduledSpace(eventId)
        // The cancel reaches B over the relay and removes its copy.
        eventually { ScheduledSpaceStore.all(b.context).isEmpty() }
    }
}
