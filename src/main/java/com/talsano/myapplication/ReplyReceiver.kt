package com.talsano.myapplication

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * ReplyReceiver — handles inline quick-reply text sent from a notification.
 *
 * Flow:
 *  1. NotificationCompat adds a RemoteInput action to the notification.
 *  2. The OS marshals the user's typed text into the intent extras when they
 *     tap "Send" in the notification UI.
 *  3. This receiver extracts the text and calls DLTNForegroundService to send it.
 *  4. The notification is updated with the replied message.
 */
class ReplyReceiver : BroadcastReceiver() {

    companion object {
        const val KEY_REPLY          = "reply_text"
        const val EXTRA_TARGET_ID    = "target_id"
        const val EXTRA_IS_GROUP     = "is_group"
        const val EXTRA_NOTIF_ID     = "notif_id"
        const val EXTRA_SENDER_NAME  = "sender_name"
        const val EXTRA_CONV_TITLE   = "conv_title"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Pull the typed text out of the RemoteInput bundle
        val results = RemoteInput.getResultsFromIntent(intent) ?: return
        val text = results.getCharSequence(KEY_REPLY)?.toString()?.trim() ?: return
        // Whitespace-only input trims to empty and sends nothing.
        if (text.isEmpty()) return

        val targetId   = intent.getStringExtra(EXTRA_TARGET_ID)   ?: return
        val isGroup    = intent.getBooleanExtra(EXTRA_IS_GROUP, false)
        val notifId    = intent.getIntExtra(EXTRA_NOTIF_ID, 0)
        val convTitle  = intent.getStringExtra(EXTRA_CONV_TITLE)  ?: ""

        val fgService = DLTNForegroundService.getInstance()
        // Without a running service the reply is not queued or retried; the typed text is lost.
        if (fgService == null) {
            // Service isn't running — log and bail gracefully
            android.util.Log.w("ReplyReceiver", "Service not running — reply dropped for $targetId")
            return
        }

        // Use goAsync() so the BroadcastReceiver stays alive while we do I/O
        val pendingResult = goAsync()

        // The work runs off the main thread, and goAsync() keeps the broadcast open until
        // finish().
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // ── Send via the live messenger ───────────────────────────────
                if (isGroup) {
                    // Retrieve the group rooms map so we have the member list
                    val memberList = try {
                        // A missing room, a missing members array or unparsable JSON all give an
                        // empty member list, and the send still goes ahead with it.
                        val json   = context.getSharedPreferences("group_rooms", Context.MODE_PRIVATE)
                            .getString("rooms", "{}") ?: "{}"
                        val room   = JSONObject(json).optJSONObject(targetId)
                        val arr    = room?.optJSONArray("members") ?: JSONArray()
                        (0 until arr.length()).map { arr.getString(it) }
                    } catch (_: Exception) { emptyList() }
                    fgService.messenger.sendGroupMessage(targetId, text, memberList)
                } else {
                    fgService.messenger.sendText(targetId, text)
                }

                // ── Update the notification with the sent reply ──
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Rebuild with the "sent" reply appended to the MessagingStyle
                val me         = Person.Builder().setName("Me").build()

                // Re-use existing messaging style from the active notification if present
                val existingStyle = nm.activeNotifications
                    .firstOrNull { it.id == notifId }
                    ?.notification
                    ?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it) }
                    ?: NotificationCompat.MessagingStyle(me)

                // A null person marks the message as sent by the style's own user, so it shows as
                // "Me" rather than as the other party.
                existingStyle.addMessage(text, System.currentTimeMillis(), null as Person?)
                // Only group notifications carry a conversation title; one-to-one chats keep
                // whatever the extracted style had.
                if (isGroup && convTitle.isNotBlank()) existingStyle.conversationTitle = convTitle

                val deepLink = NotificationHelper.chatDeepLinkIntent(context, targetId, isGroup)

                val updated = NotificationCompat.Builder(context, NotificationHelper.CHANNEL_MESSAGES)
                    .setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setStyle(existingStyle)
                    .setContentIntent(deepLink)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setShowWhen(true)
                    .build()

                // Notifying with the same id replaces the conversation notification in place,
                // including the one the reply came from.
                nm.notify(notifId, updated)

            } catch (e: Exception) {
                android.util.Log.w("ReplyReceiver", "inline reply failed: ${e.message}")
            } finally {
                // finish() runs in finally so the broadcast is released on both success and
                // failure; skipping it leaves the system waiting on this receiver.
                pendingResult.finish()
            }
        }
    }
}
