/*
 * Starts MainActivity under Robolectric and drives it only the way Dart would, through
 * callFromDart, listen and sent on activity.dart. The tests cover calls, permissions, biometrics,
 * the incoming-call helpers, screenshot security, audio focus and intent routing. Tests that need
 * a live call go through startCall, and assertEnded checks the full teardown a call end must leave
 * behind. Time-based behaviour is stepped with idle, so the waits below are thresholds the
 * activity has to keep.
 */
package com.zenvinix.motion

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSettings

/** Dart's calls on every channel that MainActivity.configureFlutterEngine registers. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val native = "com.motion/native"
    private val incoming = "com.motion/incoming_call"
    private val security = "com.motion/screenshot_security"

    /**
     * Subscribes to call_events before starting the call, so the first "connecting" event is
     * caught. The reply must be answered with no error code.
     */
    private fun startCall(activity: MainActivity, dart: BinaryMessenger): MutableList<Any?> {
        val events = dart.listen("com.motion/call_events")
        val reply = dart.callFromDart(native, "startOutgoingCall", mapOf("contactName" to "Ada", "contactId" to "u1", "hasVideo" to true))
        assertTrue(reply.answered && reply.errorCode == null)
        return events
    }

    @Test
    fun appStartRegistersEveryChannelAndMarksFlutterReady() {
        val activity = launchMain().get()
        val dart = activity.dart
        // Exactly six method channels and one event channel are expected, so adding or renaming a
        // channel fails this test.
        assertEquals(
            setOf(native, "com.motion/biometric", incoming, "com.zenvinix.motion/permissions", security, "com.motion.app/media"),
            dart.methodHandlers.keys
        )
        assertEquals(setOf("com.motion/call_events"), dart.streamHandlers.keys)
        // Flutter is not ready at launch and is ready after 1500 ms of idle time.
        assertFalse(activity.flutterReady)
        idle(1500)
        assertTrue(activity.flutterReady)
    }

    @Test
    fun outgoingCallPostsItsNotificationAndConnecting() {
        val activity = launchMain().get()
        val events = startCall(activity, activity.dart)
        val notification = notifications(activity).getNotification(1001)
        assertEquals("Calling Ada...", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("End Call", notification.actions.single().title)
        // single() also proves that starting a call emits exactly one event.
        assertEquals("connecting", (events.single() as Map<*, *>)["state"])
        assertEquals(true, (events.single() as Map<*, *>)["hasVideo"])

        // Without contactName the start is refused with INVALID_ARGUMENTS.
        val missing = activity.dart.callFromDart(native, "startOutgoingCall", mapOf("contactId" to "u1"))
        assertEquals("INVALID_ARGUMENTS", missing.errorCode)
    }

    @Test
    fun muteAndHoldPushStateAndMuteTheMicrophone() {
        val activity = launchMain().get()
        val events = startCall(activity, activity.dart)
        // Each accepted setter pushes one event carrying its new state and also applies it, here
        // muting the AudioManager's microphone.
        activity.dart.callFromDart(native, "setCallMuted", mapOf("isMuted" to true))
        assertEquals(true, (events.last() as Map<*, *>)["isMuted"])
        assertTrue(activity.callManager!!.audioManager.isMicrophoneMute)
        activity.dart.callFromDart(native, "setCallOnHold", mapOf("isOnHold" to true))
        assertEquals(true, (events.last() as Map<*, *>)["isOnHold"])

        assertEquals("INVALID_ARGUMENTS", activity.dart.callFromDart(native, "setCallMuted", mapOf<String, Any>()).errorCode)
        assertEquals("INVALID_ARGUMENTS", activity.dart.callFromDart(native, "setCallOnHold", null).errorCode)
        // There are three events: connecting, mute and hold. The two rejected calls, one with an
        // empty map and one with null arguments, push none.
        assertEquals(3, events.size)
    }

    private fun assertEnded(activity: MainActivity, events: List<Any?>) {
        // A call end emits a disconnected state followed by a bare call_ended event. It also
        // removes notification 1001, unmutes the microphone and clears currentCall.
        assertEquals("disconnected", (events[events.size - 2] as Map<*, *>)["state"])
        assertEquals(mapOf("event" to "call_ended"), events.last())
        assertNull(notifications(activity).getNotification(1001))
        assertFalse(activity.callManager!!.audioManager.isMicrophoneMute)
        assertNull(activity.callManager!!.currentCall)
    }

    @Test
    fun endCallFromEitherChannelEndsTheCall() {
        val activity = launchMain().get()
        // endCall on either channel ends the call on the same activity. Each pass starts a fresh
        // call and mutes it, so assertEnded really tests the unmute.
        for (channel in listOf(native, incoming)) {
            val events = startCall(activity, activity.dart)
            activity.dart.callFromDart(native, "setCallMuted", mapOf("isMuted" to true))
            assertTrue(activity.dart.callFromDart(channel, "endCall").answered)
            assertEnded(activity, events)
        }
    }

    @Test
    fun endCallActionOfTheNotificationEndsTheCall() {
        val activity = launchMain().get()
        val events = startCall(activity, activity.dart)
        val endCall = notifications(activity).getNotification(1001).actions.single().actionIntent
        // The End Call action is a broadcast PendingIntent. Its saved intent is handed straight to
        // the receiver, which finds the call through MainActivity.activityRef.
        val broadcast = shadowOf(endCall).savedIntent
        assertEquals("end_call", broadcast.action)
        CallActionReceiver().onReceive(activity, broadcast)
        assertEnded(activity, events)
    }

    @Test
    fun socketFlagIsWasResumed() {
        val dart = launchMain().get().dart
        dart.callFromDart(native, "setSocketAlive", true)
        assertTrue(MainActivity.isSocketAlive)
        // A String argument such as "yes" leaves the flag false.
        dart.callFromDart(native, "setSocketAlive", "yes")
        assertFalse(MainActivity.isSocketAlive)
    }

    @Test
    fun pendingCallIsReturnedWhileFreshThenClearedOrExpired() {
        val activity = launchMain().get()
        val prefs = activity.getSharedPreferences("zego_call_prefs", 0)
        // The entry is stored one second old, so the pending call is still fresh.
        prefs.edit().putString("pending_payload", "{}").putString("pending_caller_name", "Ada")
            .putLong("pending_timestamp", System.currentTimeMillis() - 1000).commit()
        val fresh = activity.dart.callFromDart(native, "getPendingCallFromPrefs").value as Map<*, *>
        assertEquals("Ada", fresh["callerName"])
        // No caller id was saved, so callerId falls back to "unknown".
        assertEquals("unknown", fresh["callerId"])

        assertEquals(true, activity.dart.callFromDart(native, "clearPendingCallPrefs").value)
        // After clearing, the method still answers, with null.
        assertTrue(activity.dart.callFromDart(native, "getPendingCallFromPrefs").let { it.answered && it.value == null })

        // At just over five minutes old the call counts as expired. It returns null and the whole
        // preferences file is emptied, including the unrelated "other" key.
        prefs.edit().putString("pending_payload", "{}").putString("other", "x")
            .putLong("pending_timestamp", System.currentTimeMillis() - 300_001).commit()
        assertNull(activity.dart.callFromDart(native, "getPendingCallFromPrefs").value)
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun permissionsAreCheckedRequestedAndSettingsOpened() {
        val controller = launchMain()
        val activity = controller.get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Only RECORD_AUDIO is granted, so only microphone reports true.
        assertEquals(
            mapOf("microphone" to true, "camera" to false, "manageOwnCalls" to false),
            activity.dart.callFromDart(native, "checkPermissions").value
        )

        val request = activity.dart.callFromDart(native, "requestPermissions", mapOf("camera" to true))
        // The reply is held until onRequestPermissionsResult arrives.
        assertFalse(request.answered)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, asked.requestCode)
        // The request carries CAMERA and then MANAGE_OWN_CALLS under request code 1001.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.MANAGE_OWN_CALLS), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(1001, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        // One denied result makes the whole answer false.
        assertEquals(false, request.value)

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.MANAGE_OWN_CALLS)
        // With everything already granted, the call answers true right away.
        assertEquals(true, activity.dart.callFromDart(native, "requestPermissions", null).value)
        assertEquals(true, activity.dart.callFromDart(native, "registerForCalls").value)

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        activity.dart.callFromDart(native, "openAppSettings")
        val settings = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent targets this app through a package: URI.
        assertEquals("package:com.zenvinix.motion", settings.data.toString())
        // Unknown methods answer notImplemented.
        assertTrue(activity.dart.callFromDart(native, "noSuchMethod").notImplemented)
    }

    @Test
    fun biometricsReportAvailabilityAndTheCallbacksAnswer() {
        val activity = launchMain().get()
        val biometric = "com.motion/biometric"
        val available = activity.dart.callFromDart(biometric, "checkBiometricAvailability").value as Map<*, *>
        assertEquals(mapOf("isAvailable" to true, "biometricType" to "fingerprint", "isEnrolled" to true, "error" to null), available)

        val success = activity.dart.callFromDart(biometric, "authenticateWithBiometrics", mapOf("fallbackToPasscode" to false))
        idle()
        // Authentication answers only from the prompt's callback, not when the prompt is shown.
        assertFalse(success.answered)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(mapOf("isSuccess" to true, "usedPasscode" to false, "error" to null), success.value)

        val error = activity.dart.callFromDart(biometric, "authenticateWithBiometrics", mapOf("reason" to "Pay"))
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Locked out")
        idle()
        // On error, the prompt's error text becomes the error field and usedPasscode stays false.
        assertEquals(mapOf("isSuccess" to false, "usedPasscode" to false, "error" to "Locked out"), error.value)
    }

    @Test
    fun incomingCallMethodsFromDart() {
        val activity = launchMain().get()
        val dart = activity.dart
        assertEquals(true, dart.callFromDart(incoming, "initialize").value)
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        dart.callFromDart(incoming, "showIncomingCall", mapOf("callId" to "c1", "callerName" to "Ada", "isVideoCall" to true))
        // Robolectric only records the started activity, so no call screen exists and
        // dismissIncomingCall answers false below.
        val screen = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, screen.component!!.className)
        assertEquals("c1", screen.getStringExtra("callId"))
        // callerId was not passed, so it defaults to "unknown".
        assertEquals("unknown", screen.getStringExtra("callerId"))
        assertTrue(screen.getBooleanExtra("isVideoCall", false))
        assertEquals(false, dart.callFromDart(incoming, "dismissIncomingCall").value)

        assertEquals(true, (dart.callFromDart(incoming, "checkIncomingCallPermissions").value as Map<*, *>)["USE_FULL_SCREEN_INTENT"])
        assertEquals("android", (dart.callFromDart(incoming, "getIncomingCallStatus").value as Map<*, *>)["platform"])
        assertEquals(true, dart.callFromDart(incoming, "requestIncomingCallPermissions").value)
        assertEquals(true, dart.callFromDart(incoming, "wakeUpDevice").value)
        // wakeUpDevice acts on MainActivity's own window by adding FLAG_KEEP_SCREEN_ON.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(true, dart.callFromDart(incoming, "forceToForeground").value)
        val front = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, front.component!!.className)
        // forceToForeground restarts MainActivity with a force_to_foreground extra.
        assertTrue(front.getBooleanExtra("force_to_foreground", false))
        // acceptCall is not handled on this channel.
        assertTrue(dart.callFromDart(incoming, "acceptCall").notImplemented)
    }

    @Test
    fun overlayAndFullScreenPermissions() {
        val activity = launchMain().get()
        val permissions = "com.zenvinix.motion/permissions"
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.clearNextStartedActivities()
        assertEquals(false, activity.dart.callFromDart(permissions, "canDrawOverlays").value)
        // The request answers true once the settings screen is opened, before any grant is made.
        assertEquals(true, activity.dart.callFromDart(permissions, "requestOverlayPermission").value)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app.nextStartedActivity.action)
        // The grant made in settings is what the incoming-call checks report
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, (activity.dart.callFromDart(incoming, "checkIncomingCallPermissions").value as Map<*, *>)["SYSTEM_ALERT_WINDOW"])
        assertEquals(true, (activity.dart.callFromDart(incoming, "getIncomingCallStatus").value as Map<*, *>)["hasSystemAlertWindow"])

        assertEquals(false, activity.dart.callFromDart(permissions, "canUseFullScreenIntent").value)
        // The full-screen-intent request follows the same pattern: it reports false, then opens
        // its own settings screen and answers true.
        assertEquals(true, activity.dart.callFromDart(permissions, "requestFullScreenIntentPermission").value)
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, app.nextStartedActivity.action)
    }

    @Test
    fun screenshotSecuritySwitches() {
        val activity = launchMain().get()
        val dart = activity.dart
        assertEquals(false, dart.callFromDart(security, "isScreenRecording").value)
        dart.callFromDart(security, "disableSecurity")
        assertFalse(activity.screenshotSecurityEnabled)
        // With security disabled, isVoIPActive reports true.
        assertEquals(true, dart.callFromDart(security, "isVoIPActive").value)

        // Enabling after a call suppresses detection for 5 s
        dart.callFromDart(security, "enableSecurity")
        assertTrue(activity.screenshotSecurityEnabled)
        assertEquals(true, dart.callFromDart(security, "isVoIPActive").value)
        // Shifting the enable time 10 s back takes the warm-up out of play for the detection
        // below.
        activity.lastSecurityEnableTime -= 10_000
        activity.onScreenshotDetected("KeyCombo", null)
        idle(5000)
        // The suppression ends after 5 s.
        assertEquals(false, dart.callFromDart(security, "isVoIPActive").value)

        dart.callFromDart(security, "pauseDetection", mapOf("durationMs" to 1000))
        assertTrue(activity.inCallTransition)
        idle(1000)
        // The pause lifts once its 1000 ms have passed.
        assertFalse(activity.inCallTransition)

        assertEquals(true, dart.callFromDart(security, "testScreenshotDetection").value)
        // Only the test detection reached Dart, which shows the KeyCombo detection during the
        // suppression was dropped.
        assertEquals(listOf(security to "onScreenshotDetected"), dart.sentToDart.map { it.first to it.second.method })
        assertTrue(dart.callFromDart(security, "noSuchMethod").notImplemented)
    }

    @Test
    fun audioFocusIsRequestedAndAbandoned() {
        val controller = launchMain()
        val activity = controller.get()
        val media = "com.motion.app/media"
        val audio = shadowOf(activity.callManager!!.audioManager)
        assertEquals(true, activity.dart.callFromDart(media, "requestAudioFocus").value)
        // The request the activity keeps is the same object handed to the AudioManager.
        assertEquals(activity.audioFocusRequest, audio.lastAudioFocusRequest.audioFocusRequest)
        assertEquals(true, activity.dart.callFromDart(media, "activateAudioSession").value)
        assertEquals(true, activity.dart.callFromDart(media, "abandonAudioFocus").value)
        // Abandoning focus clears the stored request.
        assertNull(activity.audioFocusRequest)
        assertTrue(audio.lastAbandonedAudioFocusRequest != null)

        // Focus still held when the call ends, or when the activity goes, is given back
        activity.dart.callFromDart(media, "requestAudioFocus")
        val heldInCall = activity.audioFocusRequest
        startCall(activity, activity.dart)
        activity.dart.callFromDart(native, "endCall")
        // Ending the call abandons the focus request that was still held.
        assertEquals(heldInCall, audio.lastAbandonedAudioFocusRequest)
        activity.dart.callFromDart(media, "requestAudioFocus")
        val heldAtExit = activity.audioFocusRequest
        controller.pause().stop().destroy()
        // Destroying the activity abandons the focus held at exit.
        assertEquals(heldAtExit, audio.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun callInvitationReachesDartOnceFlutterIsReady() {
        val controller = launchMain(Intent().putExtra("zego_payload", "{\"type\":0}"))
        val activity = controller.get()
        idle(1000)
        // At 1000 ms Flutter is not yet ready, so the launch invitation is held back.
        assertTrue(activity.dart.sent("onZegoCallInvitation").isEmpty())
        idle(1100)
        // By 2100 ms the invitation has been delivered exactly once, as a map with a payload key.
        assertEquals(listOf(mapOf("payload" to "{\"type\":0}")), activity.dart.sent("onZegoCallInvitation"))

        // Once Flutter is ready an invitation goes after 800 ms
        controller.newIntent(Intent().putExtra("zego_payload", "{\"type\":1}"))
        idle(800)
        // last() is used because the launch invitation is still in the sent list.
        assertEquals(mapOf("payload" to "{\"type\":1}"), activity.dart.sent("onZegoCallInvitation").last())
    }

    @Test
    fun callActionAtLaunchIsReplayedToDart() {
        val intent = Intent().putExtra("call_action", "accept").putExtra("call_id", "c1")
            .putExtra("caller_id", "u1").putExtra("caller_name", "Ada").putExtra("show_call_screen", true)
        val activity = launchMain(intent).get()
        // By 2500 ms the launch action has been replayed. The missing video flag is sent as false
        // and the missing payload as null.
        idle(2500)
        assertEquals(
            listOf(mapOf("action" to "accept", "callId" to "c1", "callerId" to "u1", "callerName" to "Ada",
                "isVideoCall" to false, "showCallScreen" to true, "zegoPayload" to null)),
            activity.dart.sent("onCallAction")
        )
    }

    @Test
    fun notificationTapsAndDeepLinksReachDart() {
        val controller = launchMain()
        val activity = controller.get()
        val manager = activity.getSystemService(NotificationManager::class.java)
        // The notification is posted under the channel id's hashCode, which is the id the taps
        // below cancel.
        manager.notify("ch1".hashCode(), Notification.Builder(activity, "x").setSmallIcon(R.drawable.ic_notification).build())
        controller.newIntent(Intent().putExtra("notification_type", "channel_post").putExtra("channel_id", "ch1").putExtra("post_id", "p1"))
        controller.newIntent(Intent().putExtra("notification_type", "live_stream").putExtra("channel_id", "ch1").putExtra("live_stream_id", "l1"))
        // Each tap type maps its own id extra: postId for channel_post and liveStreamId for
        // live_stream.
        assertEquals(
            listOf(mapOf("type" to "channel_post", "channelId" to "ch1", "postId" to "p1"),
                mapOf("type" to "live_stream", "channelId" to "ch1", "liveStreamId" to "l1")),
            activity.dart.sent("notificationTapped")
        )
        assertNull(notifications(activity).getNotification("ch1".hashCode()))

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("motion://post/7")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/post/7")))
        // Only the motion-scheme link reaches Dart. The https VIEW intent is not forwarded.
        assertEquals(listOf(mapOf("url" to "motion://post/7")), activity.dart.sent("deepLink"))
    }
}
