/*
 * Keeps scheduled Spaces as a JSON array string in private SharedPreferences, with one
 * AlarmManager reminder per event kept in step with that list. Reads go through all(), which
 * parses the entries, drops stale ones and sorts them. save and remove rewrite the whole array
 * from that result, then arm or cancel the matching alarm. Alarms are PendingIntent broadcasts to
 * SpaceReminderReceiver keyed by a request code taken from the event id, so the arming and
 * cancelling paths must build matching intents.
 */
package com.talsano.myapplication

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists scheduled-Space metadata and drives
 * reminder alarms via SpaceReminderReceiver.
 */
object ScheduledSpaceStore {

    private const val PREFS = "scheduled_spaces"
    private const val KEY   = "events"

    fun all(context: Context): List<ScheduledSpace> = try {
        // Any parse failure, including an entry without roomId or startMs, makes the whole call
        // return an empty list. Entries that started more than six hours ago are hidden: at 15:00
        // an event that started at 08:00 is dropped, while one that started at 10:00 is kept.
        val arr = JSONArray(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, "[]") ?: "[]"
        )
        (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
            .filter { it.startMs > System.currentTimeMillis() - 6 * 3_600_000L }
            .sortedBy { it.startMs }
    } catch (e: Exception) { emptyList() }

    fun save(context: Context, ev: ScheduledSpace) {
        // An entry with the same eventId is replaced rather than duplicated, and since the base
        // list comes from all(), stale entries are pruned from storage on every save.
        val list = all(context).filter { it.eventId != ev.eventId } + ev
        write(context, list)
        scheduleReminder(context, ev)
    }

    fun remove(context: Context, eventId: String) {
        write(context, all(context).filter { it.eventId != eventId })
        cancelReminder(context, eventId)
    }

    private fun write(context: Context, list: List<ScheduledSpace>) {
        val arr = JSONArray(); list.forEach { arr.put(toJson(it)) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }

    /** Re-arms reminders for all stored upcoming Spaces. */
    fun rescheduleAll(context: Context) {
        all(context).forEach { scheduleReminder(context, it) }
    }

    // ── AlarmManager ──────────────────────────────────────────────────────────

    fun scheduleReminder(context: Context, ev: ScheduledSpace) {
        if (ev.startMs <= System.currentTimeMillis()) return
        // If the AlarmManager service is unavailable, the reminder is skipped without any error.
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // setAndAllowWhileIdle(): fires even in Doze mode, not exact;
        // no SCHEDULE_EXACT_ALARM needed.
        try {
            am.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                ev.startMs,
                reminderPI(context, ev)
            )
        } catch (e: Exception) { /* ignore */ }
    }

    private fun cancelReminder(context: Context, eventId: String) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // cancelPI carries none of the extras, but PendingIntent matching ignores extras, so the
        // same component, action and request code still identify the alarm set through reminderPI.
        try { am.cancel(cancelPI(context, eventId)) } catch (e: Exception) { /* ignore */ }
    }

    /**
     * Keeps the low 16 bits of the hash and adds 7000, giving codes from 7000 to 72535; a hash of
     * 0x12345678 keeps 0x5678 = 22136, so the code is 29136. Ids that share those 16 bits get the
     * same code, and with FLAG_UPDATE_CURRENT the later alarm replaces the earlier one.
     */
    private fun reqCode(eventId: String) = (eventId.hashCode() and 0xFFFF) + 7000

    private fun reminderPI(context: Context, ev: ScheduledSpace): PendingIntent {
        val intent = Intent(context, SpaceReminderReceiver::class.java).apply {
            action = "com.talsano.SPACE_REMINDER"
            putExtra("event_id", ev.eventId)
            putExtra("room_id",  ev.roomId)
            putExtra("title",    ev.title)
            putExtra("host_id",  ev.hostId)
            putExtra("role",     ev.role)
        }
        return PendingIntent.getBroadcast(
            context, reqCode(ev.eventId), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun cancelPI(context: Context, eventId: String): PendingIntent {
        val intent = Intent(context, SpaceReminderReceiver::class.java).apply {
            action = "com.talsano.SPACE_REMINDER"
        }
        return PendingIntent.getBroadcast(
            context, reqCode(eventId), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    // ── Serialisation ─────────────────────────────────────────────────────────

    internal fun toJson(e: ScheduledSpace) = JSONObject().apply {
        put("roomId",   e.roomId)
        put("title",    e.title)
        put("startMs",  e.startMs)
        put("hostId",   e.hostId)
        put("coHosts",  JSONArray(e.coHosts))
        put("role",     e.role)
        put("isPublic", e.isPublic)
    }

    /**
     * roomId and startMs are required and throw if absent; the other fields fall back to defaults,
     * and a missing coHosts array becomes an empty list.
     */
    internal fun fromJson(o: JSONObject): ScheduledSpace {
        val coHostsArr = o.optJSONArray("coHosts") ?: JSONArray()
        return ScheduledSpace(
            roomId   = o.getString("roomId"),
            title    = o.optString("title", "Space"),
            startMs  = o.getLong("startMs"),
            hostId   = o.optString("hostId", ""),
            coHosts  = (0 until coHostsArr.length()).map { coHostsArr.getString(it) },
            role     = o.optString("role", "listener"),
            isPublic = o.optBoolean("isPublic", true)
        )
    }
}
