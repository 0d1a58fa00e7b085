/*
 * Registers the app's two notification channels as soon as the process starts, so that
 * notifications posted later to NEW_ORDER_CHANNEL_ID or ORDER_ALERT_CHANNEL_ID find them in place.
 * onCreate builds the default-sound channel first, then the loud one. Each builder does nothing
 * below Android 8, where channels do not exist. The loud channel takes its tone from
 * orderAlertSoundUri, a companion function that can be called with any Context. It also adds alarm
 * audio usage, lights, a vibration pattern and lock-screen visibility.
 */
package com.tortavo.owner

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

class TortavoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // Both builders run on every launch. For an ID that already exists, the platform keeps the
        // user's settings and only refreshes the name and description.
        createOrderAlertChannel()
    }

    /** High-importance channel for new incoming orders, using the default sound. */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NEW_ORDER_CHANNEL_ID,
                "New Orders",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alerts for new incoming orders"
                enableVibration(true)
                setShowBadge(true)
            }
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * The loud new-order alert channel ([ORDER_ALERT_CHANNEL_ID]).
     *
     * On Android 8+ a channel's sound and importance are fixed once it is
     * created, so they are set here at creation.
     */
    private fun createOrderAlertChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val soundUri = orderAlertSoundUri(this)
            Log.d("FCM_DEBUG", "Order alert sound resource/channel URI: $soundUri")
            // Alarm usage plays the tone on the alarm volume stream rather than the notification
            // stream.
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val channel = NotificationChannel(
                ORDER_ALERT_CHANNEL_ID,
                "Order Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Loud alert for new orders — plays even when the app is closed"
                enableVibration(true)
                enableLights(true)
                setShowBadge(true)
                // The platform reads this as alternating off and on times in milliseconds: no
                // delay, then three 400 ms buzzes separated by 200 ms pauses.
                vibrationPattern = longArrayOf(0, 400, 200, 400, 200, 400)
                // With no URI, the channel keeps the platform's default notification sound.
                if (soundUri != null) setSound(soundUri, attributes)
                // Show on the lock screen and ring through Do Not Disturb.
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
                setBypassDnd(true)
            }
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {
        /** Default-sound channel for new orders. */
        const val NEW_ORDER_CHANNEL_ID = "new_orders"
        /** Loud new-order alert channel. */
        const val ORDER_ALERT_CHANNEL_ID = "order_alerts_v3"

        /**
         * The bundled `res/raw/order_alert` URI if present, else the default
         * alarm tone, else the notification tone.
         */
        fun orderAlertSoundUri(context: Context): Uri? {
            // getIdentifier returns 0 when the package has no raw resource named order_alert.
            val resId = context.resources.getIdentifier("order_alert", "raw", context.packageName)
            return if (resId != 0) {
                Uri.parse("android.resource://${context.packageName}/$resId")
            } else {
                // Falls back to the default alarm tone, and to the notification tone only if that
                // lookup gives null.
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }
        }
    }
}
