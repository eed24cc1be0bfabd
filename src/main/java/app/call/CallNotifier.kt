/*
 * Posts the ongoing notification for an outgoing call, with an End Call action that broadcasts to
 * CallActionReceiver. Constructing an instance registers the two notification channels first, so
 * the motion_calls channel exists before showOutgoingCallNotification uses it. CallManager creates
 * a fresh instance for each outgoing call. The notification id 1001 is shared with
 * CallManager.endCall, which cancels it.
 */
package app.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zenvinix.motion.CallActionReceiver
import com.zenvinix.motion.MainActivity

class CallNotifier(val activity: MainActivity) {

    /**
     * The compat wrapper is used only for notify; channel creation in init goes through the
     * framework NotificationManager.
     */
    val notificationManager = NotificationManagerCompat.from(activity)

    init {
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

        // This channel uses high importance with the default ringtone, vibration and a green
        // light; the outgoing notification below does not post to it.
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

        systemNotificationManager.createNotificationChannel(ongoingChannel)
        systemNotificationManager.createNotificationChannel(incomingChannel)

        Log.d("CallNotificationManager", "✅ Notification channels created")
    }

    fun showOutgoingCallNotification(callState: CallState) {
        try {
            val contactName = callState.contactName
            val callId = callState.callId

            // Create end call action
            val endCallIntent = Intent(activity, CallActionReceiver::class.java).apply {
                // The broadcast carries the end_call action and the call's callId as an extra.
                action = "end_call"
                putExtra("callId", callId)
            }

            // Request code 3 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, so a later
            // call's notification replaces the callId extra of the earlier one. FLAG_IMMUTABLE
            // supplies the mutability flag that newer Android versions require.
            val endCallPendingIntent = PendingIntent.getBroadcast(
                activity,
                3,
                endCallIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Build notification
            val notification = NotificationCompat.Builder(
                activity,
                "motion_calls"  // Use ongoing channel
            )
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle("${if (callState.hasVideo) "Video" else "Audio"} call")
                .setContentText("Calling $contactName...")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(false)
                .addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "End Call",
                    endCallPendingIntent
                )
                .setColor(Color.BLUE)
                .build()

            notificationManager.notify(1001, notification)

            Log.d("CallNotificationManager", "✅ Outgoing call notification shown for $contactName")

        } catch (e: Exception) {
            // Failures are only logged, and the caller carries on as if the notification had been
            // shown.
            Log.e("CallNotificationManager", "❌ Error showing outgoing call notification", e)
        }
    }

}
