package com.talsano.myapplication

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon

/**
 * ============================================================================
 *  ⏰  SPACE REMINDER RECEIVER · O Space agendado acabou de começar
 * ============================================================================
 *
 *  Dispara uma notificação "Space está começando" com botão **Go Live**
 *  (host/cohost) ou **Join** (listener) que abre a sala na MainActivity.
 *  A notificação some quando tocada. Também anuncia por voz pelo
 *  DLTNForegroundService, se ele estiver rodando.
 */
class SpaceReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val roomId = intent.getStringExtra("room_id") ?: return
        val title  = intent.getStringExtra("title") ?: "Space"
        val hostId = intent.getStringExtra("host_id") ?: ""
        val role   = intent.getStringExtra("role") ?: "listener"
        // When event_id is missing, room "abc" becomes "abc_0", so those reminders share one
        // request code per room.
        val eventId = intent.getStringExtra("event_id") ?: "${roomId}_0"

        // On Android 8+ a notification posted to a channel that doesn't exist is dropped.
        ensureChannel(context)

        // Any other or unknown role is treated as a listener.
        val isHostLike = role == "host" || role == "cohost"
        val actionLabel = if (isHostLike) "Go Live" else "Join"

        // Tap/Action leva pra MainActivity com a ação de abrir a sala (SPACE_GOLIVE)
        val openIntent = Intent(context, MainActivity::class.java).apply {
            action = SPACE_GOLIVE
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("event_id", eventId)
            putExtra("room_id", roomId)
            putExtra("host_id", hostId)
            putExtra("role", role)
            putExtra("title", title)
        }
        // The request code is the event's hash, so each event gets its own PendingIntent. A repeat
        // of the same event overwrites the stored extras through FLAG_UPDATE_CURRENT.
        val pi = PendingIntent.getActivity(
            context, eventId.hashCode(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val action = Notification.Action.Builder(
            Icon.createWithResource(context, android.R.drawable.ic_btn_speak_now),
            actionLabel, pi
        ).build()

        // The id posted below is (hash and 0xffff) + 7000, which falls in 7000..72535. A second
        // reminder for the same room replaces the first.
        val notif = Notification.Builder(context, "dltn_space_channel_v1")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(if (isHostLike) "Your Space is starting" else "A Space is starting")
            .setContentText("\u201c$title\u201d \u00b7 tap to $actionLabel")
            .setCategory(Notification.CATEGORY_EVENT)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .addAction(action)
            .build()

        // Um id por sala, na faixa a partir de 7000
        context.getSystemService(NotificationManager::class.java)
            .notify((roomId.hashCode() and 0xffff) + 7000, notif)

        // Anuncia também por voz. Best-effort.
        try {
            val speak = if (isHostLike) "Your Space $title is starting. Go live now."
                        else "A Space is starting. $title. Tap to join."
            // Speech only happens when the service instance is set.
            DLTNForegroundService.instance?.speakTTS(speak)
        } catch (_: Exception) { /* nunca bloqueia o alarme */ }
    }

    private fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Once the channel exists, the user's settings win over the importance given here.
        if (nm.getNotificationChannel("dltn_space_channel_v1") == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    "dltn_space_channel_v1",
                    "Spaces",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
    }
}
