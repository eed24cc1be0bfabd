/*
 * Keeps a single current call and mirrors its state to the Flutter side. startOutgoingCall creates
 * the CallState, posts the ongoing notification through CallNotifier and publishes the state.
 * endCall publishes the disconnect, resets audio, clears notifications and drops currentCall.
 * publishCallState is the one path that turns a CallState into a map for eventSink, which stays
 * null until some caller assigns it; updates sent before then are dropped. The audio reset depends
 * on the audioFocusRequest field held by MainActivity.
 */
package app.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.telecom.TelecomManager
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.zenvinix.motion.MainActivity
import io.flutter.plugin.common.EventChannel
import java.util.UUID

class CallManager(val activity: MainActivity) {

    /**
     * Holds only one call: a second startOutgoingCall replaces it without ending the first, and
     * endCall sets it back to null.
     */
    var currentCall: CallState? = null
    /**
     * Null until assigned from outside this class; every send uses a safe call, so events sent
     * before that are lost.
     */
    var eventSink: EventChannel.EventSink? = null
    val audioManager: AudioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager


    init {
        // Throws if the telecom service is unavailable; the manager itself is not kept
        activity.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

        Log.d("MotionCallManager", "✅ CallManager initialized")
    }

    /** Send call state to Dart UI */
    fun publishCallState(state: CallState) {
        try {
            // The keys here are what the Dart listener receives; state is a plain string such as
            // idle, connecting or disconnected, as set in this class.
            val data = mapOf(
                "callId" to state.callId,
                "contactName" to state.contactName,
                "contactId" to state.contactId,
                "isOnHold" to state.isOnHold,
                "isMuted" to state.isMuted,
                "hasVideo" to state.hasVideo,
                "state" to state.state
            )
            eventSink?.success(data)
            Log.d("MotionCallManager", "📤 Call update sent: ${state.state}")
        } catch (e: Exception) {
            Log.e("MotionCallManager", "❌ Error sending call update", e)
        }
    }

    /** Reset audio back to normal */
    fun restoreAudioState() {
        try {
            // Focus that requestAudioFocus took is given back when the call ends or the
            // activity is destroyed.
            activity.audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            // Clearing the field means a second run of this method has no request left to abandon.
            activity.audioFocusRequest = null
            // MODE_NORMAL with the speaker off and the microphone unmuted undoes any in-call
            // routing, whatever set it.
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = false
            audioManager.isMicrophoneMute = false
            Log.d("MotionCallManager", "✅ Audio state restored")
        } catch (e: Exception) {
            Log.e("MotionCallManager", "❌ Error restoring audio state", e)
        }
    }

    // ===========================
    //  Start Call 
    // ===========================
    fun startOutgoingCall(contactName: String, contactId: String, hasVideo: Boolean) {
        try {
            // A random UUID gives each call a fresh callId, which the notification's end action
            // carries as an extra.
            val callId = UUID.randomUUID().toString()

            currentCall = CallState(
                callId = callId,
                contactName = contactName,
                contactId = contactId,
                hasVideo = hasVideo
            )

            Log.d("MotionCallManager", "✅ Starting outgoing call to $contactName ($contactId)")

            // The notification step has its own try, so a failure to show it still lets the
            // connecting state be published.
            try {
                val notifier = CallNotifier(activity)
                notifier.showOutgoingCallNotification(currentCall!!)
                Log.d("MotionCallManager", "✅ Native call UI shown for $contactName")
            } catch (e: Exception) {
                Log.e("MotionCallManager", "❌ Error showing native call UI", e)
            }

            // A new CallState starts as idle by default and moves to connecting here, so
            // connecting is the first state Flutter sees.
            currentCall?.state = "connecting"
            publishCallState(currentCall!!)

        } catch (e: Exception) {
            Log.e("MotionCallManager", "❌ Error starting outgoing call", e)
        }
    }


    // ===========================
    //  End Call
    // ===========================
    fun endCall() {
        // Does nothing when no call is active. The order matters: the disconnected state reaches
        // Flutter first, then audio and notifications are reset, and only then is call_ended sent
        // and currentCall cleared. An exception before the last step leaves currentCall set.
        currentCall?.let { call ->
            try {
                // Disconnect call
                call.state = "disconnected"
                publishCallState(call)


                // Restore audio
                restoreAudioState()

                val notificationManager = NotificationManagerCompat.from(activity)

                // Create notification channels (safe even if already exist)
                val ongoingChannel =
                    NotificationChannel(
                        "motion_calls",
                        "Active Calls",
                        NotificationManager.IMPORTANCE_LOW
                    ).apply {
                        description = "Notifications for active calls"
                        setSound(null, null)
                        enableVibration(false)
                    }

                val incomingChannel =
                    NotificationChannel(
                        "motion_incoming_calls_v2",
                        "Incoming Calls",
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        description = "Notifications for incoming calls"
                        setSound(
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                        )
                        enableVibration(true)
                        enableLights(true)
                        lightColor = Color.GREEN
                    }

                val systemNotificationManager =
                    activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Registers the channels again with the same ids and settings that CallNotifier
                // uses.
                systemNotificationManager.createNotificationChannel(ongoingChannel)
                systemNotificationManager.createNotificationChannel(incomingChannel)

                Log.d("CallNotificationManager", "✅ Notification channels created")

                // Hide Notifications
                try {
                    // 1001 is the id under which CallNotifier posts the ongoing outgoing call
                    // notification.
                    notificationManager.cancel(1001) // Ongoing call notification
                    notificationManager.cancel(1002)
                    Log.d("CallNotificationManager", "✅ Call notifications hidden")

                } catch (e: Exception) {
                    Log.e("CallNotificationManager", "❌ Error hiding call notifications", e)
                }


                // Sent as a separate map with an event key, distinct from the state maps that
                // publishCallState sends.
                eventSink?.success(mapOf("event" to "call_ended"))

                currentCall = null

                Log.d("MotionCallManager", "✅ Call ended")

            } catch (e: Exception) {
                Log.e("MotionCallManager", "❌ Error ending call", e)
            }
        }
    }
}
