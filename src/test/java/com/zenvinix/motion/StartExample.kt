package com.zenvinix.motion

import android.app.Notification
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start example (not one of the tests): Android launches MainActivity, Dart places an outgoing
 * call and ends it, and a chat push reaches MyFirebaseMessagingService. Run it with
 * `mvn -q test -Dtest=StartExample -Dcontact.name=Ada -Dcontact.id=u42`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val contactName = System.getProperty("contact.name") ?: "Ada"
        val contactId = System.getProperty("contact.id") ?: "u42"
        val activity = launchMain().get()
        val dart = activity.dart
        // Both key sets are filled when the engine is configured on the activity's first start.
        println("Channels registered: ${dart.methodHandlers.keys + dart.streamHandlers.keys}")

        // Listening starts before the call so that call events sent during it land in this list.
        val events = dart.listen("com.motion/call_events")
        val native = "com.motion/native"
        println("startOutgoingCall -> ${dart.callFromDart(native, "startOutgoingCall", mapOf("contactName" to contactName, "contactId" to contactId, "hasVideo" to false))}")
        notifications(activity).allNotifications.forEach { println("Notification: ${it.extras.getString(Notification.EXTRA_TITLE)} / ${it.extras.getString(Notification.EXTRA_TEXT)}") }
        println("endCall -> ${dart.callFromDart(native, "endCall")}")
        // The list is printed after endCall, so it holds every event from both calls.
        events.forEach { println("call_events: $it") }
        println("Notifications after endCall: ${notifications(activity).allNotifications.size}")

        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(
            RemoteMessage.Builder("motion@fcm").addData("type", "message").addData("senderName", contactName)
                .addData("senderId", contactId).addData("message", "Hello from $contactName").build()
        )
        notifications(service).allNotifications.forEach { println("Notification: ${it.extras.getString(Notification.EXTRA_TITLE)} / ${it.extras.getString(Notification.EXTRA_TEXT)}") }
        // Lists each invokeMethod call made on the activity's channels during the run.
        println("Calls sent to Dart: ${dart.sentToDart}")
    }
}
