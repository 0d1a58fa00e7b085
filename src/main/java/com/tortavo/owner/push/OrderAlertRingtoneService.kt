package com.tortavo.owner.push

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.tortavo.owner.MainActivity
import com.tortavo.owner.R
import com.tortavo.owner.TortavoApp

/**
 * Foreground service that loops the order alert sound as an alarm until it is stopped or 45
 * seconds pass. Each start goes through onStartCommand, which replaces the one foreground
 * notification (fixed id), restarts playback from the beginning and resets the auto-stop timer. A
 * burst of orders therefore stretches the ringing instead of stacking sounds. The timer, stop and
 * onDestroy all end in stopRinging, which releases the player.
 */
class OrderAlertRingtoneService : Service() {
    /**
     * At most one player exists at a time; the field is null whenever nothing is ringing.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var stopRunnable: Runnable? = null
    /**
     * Bound to the main looper, so the auto-stop runnable runs on the main thread.
     */
    private val stopHandler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The -1 that start uses for a missing id turns back into null here, and takeIf also drops
        // 0 and any negative value.
        val orderId = intent?.getIntExtra(EXTRA_ORDER_ID, -1)?.takeIf { it > 0 }
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: "New Order Received"
        val body = intent?.getStringExtra(EXTRA_BODY) ?: "You have a new order."

        Log.d(TAG, "onStartCommand orderId=$orderId title=$title")
        // Called before playback is set up, so the foreground requirement that
        // startForegroundService sets is met whether or not playback works.
        startForeground(NOTIFICATION_ID, buildNotification(title, body, orderId))
        startRinging()

        // Cancels the earlier timer so the 45-second window starts again from this order: a second
        // order at 30 s rings until 75 s.
        stopRunnable?.let { stopHandler.removeCallbacks(it) }
        stopRunnable = Runnable {
            stopSelf()
        }
        stopHandler.postDelayed(stopRunnable!!, MAX_RING_MS)
        // If the system kills the service, it is not recreated, so an alert stopped that way stays
        // silent.
        return START_NOT_STICKY
    }

    private fun startRinging() {
        stopRinging()
        try {
            // Prefers the app's alert sound and falls back to the system default alarm. If neither
            // exists, the throw is caught below and the service stays in the foreground, silent,
            // until the timer ends it.
            val sourceUri: Uri = TortavoApp.orderAlertSoundUri(this)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: throw IllegalArgumentException("No alarm ringtone URI is available")

            Log.d(TAG, "Starting looping ringtone with uri=$sourceUri usage=USAGE_ALARM")

            mediaPlayer = MediaPlayer().apply {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                setAudioAttributes(attrs)
                setDataSource(this@OrderAlertRingtoneService, sourceUri)
                isLooping = true
                // prepare is synchronous and runs on the main thread here.
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ringtone playback failed", e)
        }
    }

    private fun stopRinging() {
        // Does nothing when idle. Errors from stop or release are swallowed, and the field is
        // still cleared so the next start makes a fresh player.
        val player = mediaPlayer ?: return
        try {
            if (player.isPlaying) {
                player.stop()
            }
            player.release()
        } catch (_: Exception) {
        }
        mediaPlayer = null
    }

    private fun buildNotification(title: String, body: String, orderId: Int?): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (orderId != null) {
                putExtra("extra_open_order_id", orderId)
            }
        }

        // Uses the same request-code scheme as the push service, so both notifications for one
        // order share a PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            orderId ?: 0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Requests a full-screen intent into MainActivity. setOngoing stops the user from swiping
        // the alert away while the service runs.
        return NotificationCompat.Builder(this, TortavoApp.ORDER_ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setSound(TortavoApp.orderAlertSoundUri(this), AudioManager.STREAM_ALARM)
            .setFullScreenIntent(pendingIntent, true)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending timer so it cannot call stopSelf on a service that is already gone,
        // then releases the player.
        stopRunnable?.let { stopHandler.removeCallbacks(it) }
        stopRinging()
    }

    companion object {
        private const val TAG = "FCM_DEBUG"
        private const val NOTIFICATION_ID = 9001
        private const val MAX_RING_MS = 45_000L

        const val EXTRA_ORDER_ID = "extra_order_id"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_BODY = "extra_body"

        /**
         * A null order id is sent as -1 because an Int extra cannot hold null. From Android O on,
         * startForegroundService is used, which requires the startForeground call in
         * onStartCommand.
         */
        fun start(context: Context, orderId: Int?, title: String, body: String) {
            val intent = Intent(context, OrderAlertRingtoneService::class.java).apply {
                putExtra(EXTRA_ORDER_ID, orderId ?: -1)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_BODY, body)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Stopping the service runs onDestroy, which silences the player and cancels the timer.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, OrderAlertRingtoneService::class.java))
        }
    }
}
