/*
 * Keeps a process-wide duress flag in step with a foreground service. Entering duress sets the
 * flag and starts the service, and disarming clears the flag and stops the service. Other code
 * reads the flag through isPanicArmed.
 */
package com.talsano.myapplication

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * SOS service: while panic is armed (duress PIN entered) it runs in the foreground, and the
 * calculator stays in the back stack. The real PIN disarms it.
 */
class SOSForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "sos_channel"
        /**
         * Volatile, so a value written on one thread is seen by isPanicArmed on any other. Because
         * it lives in the companion, it starts as false in every new process.
         */
        @Volatile private var panicArmed = false

        fun isPanicArmed(): Boolean = panicArmed

        fun enterDuress(context: Context) {
            // The flag is set before the start request, so a check made right after this call
            // already sees it armed.
            panicArmed = true
            context.startForegroundService(Intent(context, SOSForegroundService::class.java))
        }

        fun disarm(context: Context) {
            panicArmed = false
            context.stopService(Intent(context, SOSForegroundService::class.java))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Calculator", NotificationManager.IMPORTANCE_MIN))
        val notif = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setContentTitle("Calculator")
            .build()
        startForeground(4100, notif)
        // START_STICKY asks the system to recreate the service after killing it. The flag itself
        // does not survive a new process.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
