/*
 * Drives MyFirebaseMessagingService.onMessageReceived with data-only pushes, then reads what it
 * posted through Robolectric's notification manager shadow and the activity intents behind each
 * notification's PendingIntent. Each test covers one kind of push: a call payload, incoming_call
 * data, a chat message, a channel post or live stream, an operation payload and the default path,
 * plus the order getCallId tries when looking for an id. Some tests then launch MainActivity and
 * play Dart to check what the service left behind, such as the pending call saved in the
 * zego_call_prefs shared preferences or the notificationTapped calls.
 */
package com.zenvinix.motion

import android.app.Notification
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pushes handed to the service as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private lateinit var service: MyFirebaseMessagingService
    /**
     * A type 1 push whose call_id sits inside "data", stored as a JSON string rather than an
     * object; the tests find its notification under "c9".hashCode().
     */
    private val callPayload = JSONObject().put("type", 1).put("inviter_name", "Ada").put("inviter_id", "u1")
        .put("data", JSONObject().put("call_id", "c9").toString()).toString()

    @Before
    fun startService() {
        // These flags are reached through the class, not an instance, so a value set by one test
        // would carry into the next unless it is reset before the service is built.
        MainActivity.isFlutterForeground = false
        MainActivity.isSocketAlive = false
        service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    }

    /**
     * Builds a RemoteMessage with data only and no notification part, so the service picks its
     * branch from the data keys alone.
     */
    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("motion@fcm").setData(data.toMap()).build())

    private fun posted() = notifications(service).allNotifications

    /**
     * A missing extra gives the string "null" here instead of failing, so an absent title or text
     * shows up as a mismatch in assertEquals.
     */
    private fun text(notification: Notification, key: String) = notification.extras.getCharSequence(key).toString()

    /** The activity intent that tapping (or the full screen of) a notification opens. */
    private fun opened(notification: Notification, fullScreen: Boolean = false) =
        shadowOf(if (fullScreen) notification.fullScreenIntent else notification.contentIntent).savedIntent

    @Test
    fun callPayloadIsSavedForDartAndShowsTheFullScreenCall() {
        receive("payload" to callPayload)
        // The notification id is the call id's hashCode, and the full-screen intent is what opens
        // the call screen without a tap.
        val screen = opened(notifications(service).getNotification("c9".hashCode()), fullScreen = true)
        assertEquals(IncomingCallActivity::class.java.name, screen.component!!.className)
        assertEquals("c9", screen.getStringExtra("callId"))
        assertEquals("Ada", screen.getStringExtra("callerName"))
        // In this payload, type 1 is what makes isVideoCall true.
        assertTrue(screen.getBooleanExtra("isVideoCall", false))
        assertEquals(callPayload, screen.getStringExtra("zegoPayload"))

        // A fresh MainActivity reads back the call the service stored, so this checks the handoff
        // from push to Dart through the native channel.
        val pending = launchMain().get().dart.callFromDart("com.motion/native", "getPendingCallFromPrefs").value as Map<*, *>
        assertEquals(callPayload, pending["payload"])
        assertEquals("u1", pending["callerId"])
        assertEquals(true, pending["isVideoCall"])
    }

    @Test
    fun callPushShowsNoCallUiWhileFlutterIsInFrontOrItsSocketIsAlive() {
        // Three pushes are sent while the call UI is held back: one with Flutter in front, then
        // one incoming_call push and one payload push with the socket alive.
        MainActivity.isFlutterForeground = true
        receive("payload" to callPayload)
        MainActivity.isFlutterForeground = false
        MainActivity.isSocketAlive = true
        receive("type" to "incoming_call", "callId" to "c2")
        receive("payload" to callPayload)
        assertTrue(posted().isEmpty())
        // Nothing is posted, yet the payload is still saved for Dart.
        assertTrue(service.getSharedPreferences("zego_call_prefs", 0).contains("pending_payload"))
    }

    @Test
    fun operationPayloadShowsNothing() {
        // A payload that carries only operation_type leaves both the notification list and the
        // prefs empty.
        receive("payload" to JSONObject().put("operation_type", "cancel_invitation").toString())
        assertTrue(posted().isEmpty())
        assertTrue(service.getSharedPreferences("zego_call_prefs", 0).all.isEmpty())
    }

    @Test
    fun incomingCallDataShowsTheCallAndOneWithoutIdNothing() {
        // An incoming_call push without call_id posts nothing; the next push, which has one, posts
        // a notification under "c3".hashCode().
        receive("type" to "incoming_call", "caller_id" to "u3")
        assertTrue(posted().isEmpty())
        receive("type" to "incoming_call", "call_id" to "c3", "caller_id" to "u3", "caller_name" to "Bo", "call_type" to "video", "caller_profile_url" to "http://127.0.0.1/bo.png")
        val screen = opened(notifications(service).getNotification("c3".hashCode()), fullScreen = true)
        assertEquals("Bo", screen.getStringExtra("callerName"))
        assertEquals("u3", screen.getStringExtra("callerId"))
        assertTrue(screen.getBooleanExtra("isVideoCall", false))
        assertEquals("http://127.0.0.1/bo.png", screen.getStringExtra("callerProfileUrl"))
    }

    @Test
    fun messageNotificationIsKeyedByChatOrElseBySender() {
        // The first message is keyed by chatId; the second has no chatId, so it is keyed by
        // senderId "s2", and with no message text its body is "New message".
        receive("type" to "message", "senderId" to "s1", "senderName" to "Cy", "chatId" to "chat1", "message" to "hi")
        receive("type" to "message", "senderId" to "s2", "senderName" to "Di")
        val chat = notifications(service).getNotification("chat1".hashCode())
        assertEquals("Cy", text(chat, Notification.EXTRA_TITLE))
        assertEquals("hi", text(chat, Notification.EXTRA_TEXT))
        assertEquals("chat1", opened(chat).getStringExtra("chat_id"))
        assertEquals("New message", text(notifications(service).getNotification("s2".hashCode()), Notification.EXTRA_TEXT))
    }

    @Test
    fun channelPostAndLiveStreamNotificationsOpenMainActivityWhichTellsDart() {
        // The post is keyed by channelId and the live stream by liveStreamId, so both can be shown
        // at once even though they share channel ch1.
        receive("type" to "channel_post", "channelId" to "ch1", "channelName" to "News", "postId" to "p1", "posterUsername" to "ed")
        receive("type" to "live_stream_started", "channelId" to "ch1", "channelName" to "News", "liveStreamId" to "l1")
        val post = notifications(service).getNotification("ch1".hashCode())
        val live = notifications(service).getNotification("l1".hashCode())
        assertEquals("@ed: New post", text(post, Notification.EXTRA_TEXT))
        assertEquals("\uD83D\uDD34 News is LIVE! • MOTION", text(live, Notification.EXTRA_TITLE))

        val controller = launchMain()
        // Passing each saved intent to onNewIntent imitates a tap; MainActivity then reports it on
        // notificationTapped, and live_stream_started arrives as type "live_stream".
        controller.newIntent(opened(post))
        controller.newIntent(opened(live))
        assertEquals(
            listOf(mapOf("type" to "channel_post", "channelId" to "ch1", "postId" to "p1"),
                mapOf("type" to "live_stream", "channelId" to "ch1", "liveStreamId" to "l1")),
            controller.get().dart.sent("notificationTapped")
        )
        // No notification is left on the service's notification manager after both taps.
        assertTrue(posted().isEmpty())
    }

    @Test
    fun otherMessageShowsTheDefaultNotification() {
        // Built from a Bundle because the gcm.n keys give the message a title and body, which
        // RemoteMessage.Builder cannot set; the type "promo" matches no branch.
        val bundle = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Hello")
            putString("gcm.n.body", "World")
            putString("type", "promo")
        }
        service.onMessageReceived(RemoteMessage(bundle))
        val notification = posted().single()
        assertEquals("Hello", text(notification, Notification.EXTRA_TITLE))
        assertEquals("World", text(notification, Notification.EXTRA_TEXT))
    }

    @Test
    fun callIdComesFromDataThenCustomDataThenTheClock() {
        val nested = JSONObject().put("call_id", "d1").toString()
        val custom = JSONObject().put("call_id", "x1").toString()
        // "data" wins when it parses as JSON; when it does not, custom_data gives "x1".
        assertEquals("d1", MyFirebaseMessagingService.getCallId(JSONObject().put("data", nested).put("custom_data", custom)))
        assertEquals("x1", MyFirebaseMessagingService.getCallId(JSONObject().put("data", "not json").put("custom_data", custom)))
        val before = System.currentTimeMillis()
        // With no call_id anywhere, the id is "call_" plus the current time in milliseconds, so it
        // can be no earlier than the time read just before.
        val fallback = MyFirebaseMessagingService.getCallId(JSONObject().put("data", JSONObject().toString()))
        assertTrue(fallback.startsWith("call_") && fallback.removePrefix("call_").toLong() >= before)
    }
}
