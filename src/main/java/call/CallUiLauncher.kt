/*
 * Turns a pushed call into a ringing notification. It builds an intent for IncomingCallActivity
 * that carries the call extras, wraps it in one PendingIntent used as both the full-screen intent
 * and the tap intent, and posts the notification. The request code and the notification id are
 * both callId.hashCode(), so a second push for the same call replaces the first instead of
 * stacking. IncomingCallActivity's decline cancels the notification by that same id.
 */
package call

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.zenvinix.motion.IncomingCallActivity
import com.zenvinix.motion.MyFirebaseMessagingService
import com.zenvinix.motion.R

/**
 * Shows an incoming call from a push: a call notification whose full-screen and content intents
 * open IncomingCallActivity. Its id is callId.hashCode(), the id MainActivity and the call screen
 * cancel.
 */
object CallUiLauncher {
    fun showIncomingCall(
        context: Context,
        callId: String,
        callerName: String,
        callerId: String,
        isVideoCall: Boolean,
        callerProfileUrl: String?,
        payload: String?
    ) {
        val intent = Intent(context, IncomingCallActivity::class.java).apply {
            // Starting an activity from a non-activity context requires NEW_TASK. NO_HISTORY and
            // EXCLUDE_FROM_RECENTS keep the call screen out of the back stack and the recents
            // list.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            putExtra("callId", callId)
            putExtra("callerId", callerId)
            putExtra("callerName", callerName)
            putExtra("isVideoCall", isVideoCall)
            putExtra("callerProfileUrl", callerProfileUrl)
            putExtra("zegoPayload", payload)
        }
        // Extras are not part of PendingIntent matching, so FLAG_UPDATE_CURRENT writes these
        // extras into an existing PendingIntent that has the same request code. FLAG_IMMUTABLE is
        // required on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            callId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, MyFirebaseMessagingService.MOTION_CALL_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(callerName)
            .setContentText("Incoming ${if (isVideoCall) "video" else "voice"} call")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(pendingIntent, true)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(true)
            .build()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(callId.hashCode(), notification)
        Log.d("CallUiLauncher", "📞 Incoming call notification shown for $callerName ($callId)")
    }
}
