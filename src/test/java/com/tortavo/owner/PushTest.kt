/*
 * Exercises the push path. A new device token goes to the back end. A new_order message starts the
 * ringtone service and posts a notification that opens the order. It also raises an in-app alert
 * whose Open or Dismiss stops the ringing. Last, the poll alerts on newly placed orders.
 */
package com.tortavo.owner

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.tortavo.owner.data.NewOrderAlert
import com.tortavo.owner.data.OrderAlertBus
import com.tortavo.owner.push.MyFirebaseMessagingService
import com.tortavo.owner.push.OrderAlertRingtoneService
import com.tortavo.owner.stubs.RestaurantBackend
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class PushTest : AppHarness() {
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(manager)
    /**
     * Builds a data-only FCM message addressed to "owner" with the given key-value pairs.
     */
    private fun message(vararg data: Pair<String, String>) = RemoteMessage.Builder("owner").setData(mapOf(*data)).build()

    @Test
    fun newTokenIsRegisteredAndChannelsExistAtStart() {
        launchLoggedIn()
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("device-token")
        waitUntil { "device-token" in backend.pushTokens }
        assertNotNull(manager.getNotificationChannel(TortavoApp.NEW_ORDER_CHANNEL_ID))
        assertNotNull(manager.getNotificationChannel(TortavoApp.ORDER_ALERT_CHANNEL_ID))
    }

    @Test
    fun newOrderMessageRingsNotifiesAndAlerts() {
        launchLoggedIn()
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(message("type" to "promotion", "order_id" to "7"))
        // A type other than new_order starts nothing and posts nothing.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(notifications.allNotifications.isEmpty())

        service.onMessageReceived(message("type" to "new_order", "order_id" to "7", "title" to "New Order Received", "body" to "Order #1007"))
        assertEquals(7, shadowOf(app).nextStartedService.getIntExtra(OrderAlertRingtoneService.EXTRA_ORDER_ID, 0))
        val notification = notifications.allNotifications.single()
        assertEquals("order_alerts_v3", notification.channelId)
        // The notification's PendingIntent carries the order id under the same extra that opens an
        // order at launch in OrdersTest.
        assertEquals(7, shadowOf(notification.contentIntent).savedIntent.getIntExtra("extra_open_order_id", 0))
        click("Open")
        waitFor("Customer: Gia Rossi")
        // Opening the order from the in-app alert stops the ringtone service.
        assertEquals(OrderAlertRingtoneService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // Posting to OrderAlertBus raises the in-app alert directly, without a push message.
        OrderAlertBus.post(NewOrderAlert(6, "New Order Received", "Order #1006"))
        click("Dismiss")
        waitGone("Order #1006")
        assertNotNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun ringingStopsAfter45Seconds() {
        val intent = Intent(app, OrderAlertRingtoneService::class.java)
            .putExtra(OrderAlertRingtoneService.EXTRA_TITLE, "New Order Received")
            .putExtra(OrderAlertRingtoneService.EXTRA_BODY, "Order #1007")
        val service = Robolectric.buildService(OrderAlertRingtoneService::class.java, intent).create().startCommand(0, 1).get()
        assertEquals("Order #1007", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        // Idling the main looper advances its clock. At 44 s the service is still ringing; one
        // second more and it has stopped itself.
        ShadowLooper.idleMainLooper(44, TimeUnit.SECONDS)
        assertFalse(shadowOf(service).isStoppedBySelf)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun pollAlertsOnlyOnOrdersPlacedAfterItsFirstRound() {
        launchLoggedIn()
        // The poll should alert only on orders placed after its first round. Thirty-two seconds of
        // real time put order 8 after that round.
        Thread.sleep(32_000)
        backend.placeOrder("Hugo Hill", RestaurantBackend.Line("Cola", 1, 2.5))
        waitFor("Order #1008 — $2.50", timeout = 40_000)
        // #1008 totals 1 × 2.50. #1007 existed before the first round and must not be alerted.
        waitGone("Order #1007 — $15.00")
    }
}
