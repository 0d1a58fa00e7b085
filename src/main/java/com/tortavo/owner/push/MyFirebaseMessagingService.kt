package com.tortavo.owner.push

import android.app.PendingIntent
import android.content.Intent
import android.media.AudioManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.tortavo.owner.MainActivity
import com.tortavo.owner.R
import com.tortavo.owner.TortavoApp
import com.tortavo.owner.data.NewOrderAlert
import com.tortavo.owner.data.OrderAlertBus
import com.tortavo.owner.data.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles Firebase push events. A new token is sent to the repository on a background coroutine. A
 * data message whose type is new_order fans out three ways: it starts the looping ringtone
 * foreground service, posts an in-app OrderAlertBus event, and shows a tappable system
 * notification. Every other message is only logged. The title and body come from the data payload
 * first, then the notification payload, then fixed defaults.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // A new scope is made on each call and never cancelled, so registration runs on its own,
        // apart from the service's lifetime.
        CoroutineScope(Dispatchers.IO).launch {
            val repository = ServiceLocator.repository(applicationContext)
            repository.registerFcmToken(token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        Log.d(
            TAG,
            "onMessageReceived messageId=${message.messageId} from=${message.from} priority=${message.priority} data=${message.data} notificationTitle=${message.notification?.title} notificationBody=${message.notification?.body}",
        )

        val messageType = message.data["type"]
        // Messages with no type key, or with any other type, stop here after being logged.
        if (messageType != NEW_ORDER_TYPE) {
            return
        }

        val title = message.data["title"] ?: message.notification?.title ?: "New Order Received"
        val body = message.data["body"] ?: message.notification?.body ?: "You have a new order."
        // A missing or non-numeric order_id gives null, for example "42" gives 42 and "abc" gives
        // null.
        val orderId = message.data["order_id"]?.toIntOrNull()

        // If starting the foreground service throws, the error is logged and the bus post and
        // notification still go ahead.
        try {
            OrderAlertRingtoneService.start(
                context = applicationContext,
                orderId = orderId,
                title = title,
                body = body,
            )
            Log.d(TAG, "OrderAlertRingtoneService.start requested orderId=$orderId")
        } catch (e: Exception) {
            Log.e(TAG, "Unable to start order alert ringtone service", e)
        }

        // An alert without an order id reaches the bus as -1.
        OrderAlertBus.post(
            NewOrderAlert(
                orderId ?: -1,
                title,
                body,
            ),
        )

        showNotification(title, body, orderId)
    }

    private fun showNotification(title: String, body: String, orderId: Int?) {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (orderId != null) {
                putExtra("extra_open_order_id", orderId)
            }
        }

        // The request code is the order id, or 0 when there is none. With FLAG_UPDATE_CURRENT, all
        // id-less alerts share one PendingIntent whose extras the latest alert replaces, while
        // each order id keeps its own.
        val pendingIntent = PendingIntent.getActivity(
            this,
            orderId ?: 0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(this, TortavoApp.ORDER_ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setSound(TortavoApp.orderAlertSoundUri(this), AudioManager.STREAM_ALARM)
            .setContentIntent(pendingIntent)
            .build()

        try {
            // Using the order id means a repeat push for the same order replaces its notification.
            // Without an id, the millisecond clock cut down to Int gives an id that is almost
            // always new.
            val notificationId = orderId ?: System.currentTimeMillis().toInt()
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.notify(notificationId, notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "Notification permission denied; keeping ringtone service active", e)
        }
    }

    companion object {
        private const val TAG = "TortavoFCM"
        private const val NEW_ORDER_TYPE = "new_order"
    }
}
