/*
 * Receives Firebase Cloud Messaging pushes and turns each one into either a full-screen
 * incoming-call UI through CallUiLauncher or a system notification. onCreate registers two
 * notification channels before any message is handled. onMessageReceived first inspects a JSON
 * "payload" data field and only reaches the dispatch on the "type" data key when that field is
 * absent, unparsable, or neither a call nor an operation. Both call paths read two static flags on
 * MainActivity and suppress the native UI when either is set. The notification builders share one
 * channel and use hash codes of ids as both request codes and notification ids, so repeated pushes
 * for the same key replace one another.
 */
package com.zenvinix.motion

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import call.CallUiLauncher

/**
 * MyFirebaseMessagingService
 * 
 * Handles FCM notifications for:
 * 1. Incoming calls
 * 2. Message notifications
 * 3. Channel post notifications
 * 4. Live stream notifications
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {
    
    companion object {
        /**
         * Used for every log line in the class, including the companion's getCallId, so filtering
         * logcat on this tag shows the whole message flow.
         */
        private const val TAG = "MyFirebaseMessaging"
        
        // Notification Channel IDs
        const val MOTION_FCM_CHANNEL = "motion_fcm_channel"
        /**
         * Android keeps a channel's importance, sound and vibration as first created under this
         * id; later calls to createNotificationChannel with the same id can only update its name
         * and description, so changing the settings below needs a new id or a reinstall.
         */
        const val MOTION_CALL_CHANNEL = "motion_call_channel" // For incoming calls

        /**
         * Reads the call id from the nested "data" JSON, then from "custom_data",
         * and falls back to a time-based id.
         */
        @JvmStatic
        fun getCallId(json: JSONObject): String {
            // optString returns the fallback for a missing key, so an absent "data" yields "". The
            // value is itself a JSON string that is parsed a second time; for example
            // {"data":"{\"call_id\":\"abc\"}"} gives "abc".
            val data = json.optString("data", "")
            var callId = if (data.length > 0) {
                try {
                    JSONObject(data).optString("call_id", "")
                } catch (e: Exception) {
                    // A malformed nested string yields an empty id rather than an exception, so
                    // the custom_data lookup below still runs.
                    Log.e(TAG, "Error parsing nested data for call_id", e)
                    ""
                }
            } else {
                ""
            }
            // The second source is used only when the first gave an empty string, which includes a
            // "call_id" key that is present but empty.
            if (callId.length == 0) {
                val customData = json.optString("custom_data", "")
                if (customData.length > 0) {
                    try {
                        callId = JSONObject(customData).optString("call_id", "")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error parsing custom_data for call_id", e)
                    }
                }
            }
            // When neither source has an id, the current millisecond count is used, e.g. 12345
            // gives "call_12345"; two pushes for the same call without an id therefore get
            // different ids.
            return if (callId.length == 0) "call_${System.currentTimeMillis()}" else callId
        }
    }

    /**
     * Channels are created here so that they exist before any notify call in this service targets
     * them; repeating the creation on every service start is harmless because an existing id is
     * left in place.
     */
    override fun onCreate() {
        super.onCreate()
        
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        
        // Create notification channel for FCM messages
        val fcmChannel = NotificationChannel(
            MOTION_FCM_CHANNEL,
            "Motion Notifications",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications for messages"
            enableLights(true)
            lightColor = android.graphics.Color.BLUE
            enableVibration(true)
        }
        
        // Create notification channel for INCOMING CALLS
        val callChannel = NotificationChannel(
            MOTION_CALL_CHANNEL,
            "Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming call notifications"
            enableLights(true)
            lightColor = android.graphics.Color.GREEN
            enableVibration(true)
            setBypassDnd(true) // Allow call notifications to bypass Do Not Disturb
            // Channel sound uses the default ringtone with ringtone usage, so notifications on
            // this channel ring like a phone call rather than playing the short notification
            // sound.
            setSound(
                android.provider.Settings.System.DEFAULT_RINGTONE_URI,
                android.media.AudioAttributes.Builder()
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build()
            )
        }
        
        // Both channel ids are referenced by the notification builders below; on Android 8 and
        // later a notification posted to a channel that was never created is not shown.
        notificationManager.createNotificationChannel(fcmChannel)
        notificationManager.createNotificationChannel(callChannel)
        Log.d(TAG, "✅ Notification channels created")
        Log.d(TAG, "✅ Firebase messaging service created")
    }
    
    /**
     * Control runs in three stages: the JSON "payload" check, which may return early, then
     * extraction of title, body and type, then a when on type that either launches the call UI or
     * builds one notification.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d(TAG, "📨 ============================================")
        Log.d(TAG, "📨 FCM MESSAGE RECEIVED - onMessageReceived() CALLED!")
        Log.d(TAG, "📨 From: ${remoteMessage.from}")
        Log.d(TAG, "📨 Data payload keys: ${remoteMessage.data.keys}")
        Log.d(TAG, "📨 Data payload: ${remoteMessage.data}")
        Log.d(TAG, "📨 Has notification payload: ${remoteMessage.notification != null}")
        Log.d(TAG, "📨 ============================================")

        // ✅ ZEGOCLOUD CALL HANDLING - Must be FIRST!
        // IMPORTANT: ZegoCloud also sends 'operation_type' messages for internal signaling
        // We should NOT launch the call UI for those
        val payload = remoteMessage.data["payload"]
        // A payload present but not valid JSON throws inside the try and is caught below, so
        // control falls through to the type-based handling with payload still non-null.
        if (payload != null) {
            try {
                val json = org.json.JSONObject(payload)
                // optInt returns -1 when "type" is missing or not a number, which matches neither
                // call branch.
                val type = json.optInt("type", -1)

                // Only launch call notification for ACTUAL calls (type 0 or 1)
                // NOT for operation_type messages
                val operationType = json.optString("operation_type", "")

                // The call check comes before the operation check, so a payload with type 0 or 1
                // is treated as a call even if it also carries an operation_type; only type 1 sets
                // the video flag.
                if (type == 0 || type == 1) {
                    // This is a REAL incoming call (type 0 = voice, type 1 = video)
                    val inviterName = json.optString("inviter_name", "Unknown Caller")
                    val inviterId = json.optString("inviter_id", "unknown")
                    val isVideoCall = type == 1

                    // getCallId looks in the nested "data" string, then "custom_data", then falls
                    // back to a time-based id, so this never yields an empty string.
                    val callId = getCallId(json)

                    Log.d(TAG, "📞 ============================================")
                    Log.d(TAG, "📞 ZEGO CALL - Showing native call UI")
                    Log.d(TAG, "📞 Caller: $inviterName ($inviterId)")
                    Log.d(TAG, "📞 Call ID: $callId")
                    Log.d(TAG, "📞 Type: ${if (isVideoCall) "VIDEO" else "VOICE"}")
                    Log.d(TAG, "📞 ============================================")

                    // Store payload for Flutter to pick up
                    try {
                        // The pending_* values are written before the foreground check, so they
                        // are stored even when the native UI is skipped; each new call overwrites
                        // the previous values, and apply() writes asynchronously.
                        val zegoPrefs = getSharedPreferences("zego_call_prefs", Context.MODE_PRIVATE)
                        zegoPrefs.edit()
                            .putString("pending_payload", payload)
                            .putString("pending_caller_name", inviterName)
                            .putString("pending_caller_id", inviterId)
                            .putBoolean("pending_is_video", isVideoCall)
                            .putLong("pending_timestamp", System.currentTimeMillis())
                            .apply()
                        Log.d(TAG, "📞 ✅ Payload saved for Flutter")
                    } catch (e: Exception) {
                        Log.e(TAG, "📞 ⚠️ Failed to save payload: ${e.message}")
                    }

                    // Show native incoming call UI (skip if Flutter is in the foreground or its socket is alive)
                    val flutterActive = MainActivity.isFlutterForeground
                    // Both flags must be false for the native UI to show; either one being true
                    // means the call is left to the app's own UI.
                    val socketAlive = MainActivity.isSocketAlive
                    if (!flutterActive && !socketAlive) {
                        try {
                            CallUiLauncher.showIncomingCall(
                                this,
                                callId,
                                inviterName,
                                inviterId,
                                isVideoCall,
                                null,
                                payload
                            )
                            Log.d(TAG, "📞 ✅ Native call UI shown")
                        } catch (e: Exception) {
                            Log.e(TAG, "📞 ❌ Failed to show call UI: ${e.message}")
                        }
                        // Both branches return, so a call payload never reaches the type dispatch
                        // below, even when CallUiLauncher throws.
                        return // Handled — skip rest of processing
                    } else {
                        Log.d(TAG, "📞 Flutter is active (foreground=$flutterActive, socket=$socketAlive) — skipping native call UI for ZegoCloud/call payload")
                        return // Handled — prevent fall-through
                    }
                } else if (operationType.isNotEmpty()) {
                    // This is a ZegoCloud internal operation
                    // DO NOT launch the call UI for these - they're not new incoming calls
                    Log.d(TAG, "📞 ZegoCloud operation: $operationType")
                    // A payload with a non-empty operation_type and no call type stops here. A
                    // payload with neither falls through, and because payload is non-null the
                    // default branch later shows nothing for it.
                    return // Don't process further
                }
            } catch (e: Exception) {
                // Only JSON and launcher-level errors land here; execution then continues with the
                // type-based handling below.
                Log.e(TAG, "Error parsing ZegoCloud payload", e)
            }
        }

        // The notification block takes precedence over the data keys; either may be missing, so
        // title and body can both be null here.
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"]
        val body = remoteMessage.notification?.body ?: remoteMessage.data["body"]
        // A push without a "type" key gives null, which matches no case and goes to the default
        // branch.
        val type = remoteMessage.data["type"]

        Log.d(TAG, "Message type: $type")

        when (type) {
            "incoming_call" -> {
                // Handle incoming call FCM message (DATA-ONLY message)
                try {
                    // camelCase keys are read first and snake_case second; if neither call id key
                    // exists, the elvis return leaves onMessageReceived entirely without showing
                    // anything.
                    val callId = remoteMessage.data["callId"] ?: remoteMessage.data["call_id"] ?: return
                    val callerId = remoteMessage.data["callerId"] ?: remoteMessage.data["caller_id"] ?: "unknown"
                    val callerName = remoteMessage.data["callerName"] ?: remoteMessage.data["caller_name"] ?: "Unknown Caller"
                    // The string comparison is exact, so "True" or "VIDEO" produces a voice call;
                    // either key alone is enough to mark the call as video.
                    val isVideoCall = remoteMessage.data["isVideoCall"] == "true" || remoteMessage.data["call_type"] == "video"
                    val callerProfileUrl = remoteMessage.data["callerProfileUrl"] ?: remoteMessage.data["caller_profile_url"]

                    Log.d(TAG, "📞 ============================================")
                    Log.d(TAG, "📞 INCOMING CALL MESSAGE (FCM DATA-ONLY)")
                    Log.d(TAG, "📞 Call ID: $callId")
                    Log.d(TAG, "📞 Caller: $callerName ($callerId)")
                    Log.d(TAG, "📞 Video: $isVideoCall")
                    Log.d(TAG, "📞 Profile URL: $callerProfileUrl")
                    Log.d(TAG, "📞 Flutter foreground: ${MainActivity.isFlutterForeground}")
                    Log.d(TAG, "📞 Socket alive: ${MainActivity.isSocketAlive}")
                    Log.d(TAG, "📞 ============================================")

                    // ✅ Skip native UI if Flutter is in the foreground or its socket is alive
                    val flutterActive = MainActivity.isFlutterForeground
                    val socketAlive = MainActivity.isSocketAlive
                    // Unlike the payload path, this path stores nothing before the check, so when
                    // the app is active the push leaves no trace besides the log lines.
                    if (flutterActive || socketAlive) {
                        Log.d(TAG, "📞 Flutter is active (foreground=$flutterActive, socket=$socketAlive) — skipping native IncomingCallActivity")
                        return
                    }
                    
                    // ✅ Show the full-screen incoming call UI through CallUiLauncher
                    CallUiLauncher.showIncomingCall(
                        this,
                        callId,
                        callerName,
                        callerId,
                        isVideoCall,
                        callerProfileUrl,
                        null // No payload for regular FCM calls
                    )
                    
                    Log.d(TAG, "✅ CallUiLauncher.showIncomingCall() called - full-screen UI will show")
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Error handling incoming call message", e)
                    e.printStackTrace()
                }
            }
            "message" -> {
                // Handle message notification
                try {
                    // Every field has a fallback, so a push carrying only type "message" still
                    // produces a notification titled "Unknown" with text "New message".
                    val senderId = remoteMessage.data["senderId"] ?: "unknown"
                    val senderName = remoteMessage.data["senderName"] ?: "Unknown"
                    val messageText = remoteMessage.data["message"] ?: remoteMessage.notification?.body ?: "New message"
                    // Without a chatId, the sender id becomes the key, so the notification id and
                    // PendingIntent request code are then derived from the sender.
                    val chatId = remoteMessage.data["chatId"] ?: senderId
                    val messageId = remoteMessage.data["messageId"] ?: System.currentTimeMillis().toString()
                    val timestamp = remoteMessage.data["timestamp"] ?: System.currentTimeMillis().toString()
                    val senderProfileUrl = remoteMessage.data["senderProfileUrl"]
                    
                    Log.d(TAG, "💬 Message notification received:")
                    Log.d(TAG, "  Sender: $senderName ($senderId)")
                    Log.d(TAG, "  Message: $messageText")
                    Log.d(TAG, "  Chat ID: $chatId")
                    
                    showMessageNotification(
                        senderId = senderId,
                        senderName = senderName,
                        messageText = messageText,
                        chatId = chatId
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Error handling message notification", e)
                }
            }
            "live_stream_started" -> {
                // Handle live stream notification
                try {
                    // Missing keys fall back to fixed strings; since equal strings hash equally,
                    // all pushes missing the same id share one notification slot.
                    val channelId = remoteMessage.data["channelId"] ?: "unknown"
                    val channelName = remoteMessage.data["channelName"] ?: "Channel"
                    val liveStreamId = remoteMessage.data["liveStreamId"] ?: ""
                    val streamTitle = remoteMessage.data["streamTitle"] ?: "Live Stream"
                    val hostUsername = remoteMessage.data["hostUsername"] ?: "Host"
                    val channelImageUrl = remoteMessage.data["channelImageUrl"]
                    
                    Log.d(TAG, "🔴 Live stream notification received:")
                    Log.d(TAG, "  Channel: $channelName")
                    Log.d(TAG, "  Host: $hostUsername")
                    Log.d(TAG, "  Title: $streamTitle")
                    
                    showLiveStreamNotification(
                        channelId = channelId,
                        channelName = channelName,
                        liveStreamId = liveStreamId,
                        streamTitle = streamTitle,
                        hostUsername = hostUsername
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Error handling live stream notification", e)
                }
            }
            "channel_post" -> {
                // Handle channel post notification
                try {
                    // The same fallback rule applies: posts without a channelId all use "unknown",
                    // whose hash becomes one shared notification id.
                    val channelId = remoteMessage.data["channelId"] ?: "unknown"
                    val channelName = remoteMessage.data["channelName"] ?: "Channel"
                    val postId = remoteMessage.data["postId"] ?: ""
                    val postContent = remoteMessage.data["postContent"] ?: "New post"
                    val posterUsername = remoteMessage.data["posterUsername"] ?: "Someone"
                    val channelImageUrl = remoteMessage.data["channelImageUrl"]
                    
                    Log.d(TAG, "📢 Channel post notification received:")
                    Log.d(TAG, "  Channel: $channelName")
                    Log.d(TAG, "  Posted by: $posterUsername")
                    Log.d(TAG, "  Content: $postContent")
                    
                    showChannelPostNotification(
                        channelId = channelId,
                        channelName = channelName,
                        postId = postId,
                        postContent = postContent,
                        posterUsername = posterUsername
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Error handling channel post notification", e)
                }
            }
            else -> {
                // Default notification only when there is no ZegoCloud payload
                if (payload == null) {
                    Log.w(TAG, "Unknown message type: $type")

                    // The notification payload's title and body come first, then the data keys
                    // "title" and "body".
                    val finalTitle = title ?: "Motion"
                    // finalTitle and finalBody are never null, so the builder always gets text
                    // even for an empty push.
                    val finalBody = body ?: "You have a new notification"

                    // Show notification using NotificationCompat
                    Log.d(TAG, "📬 Default notification: $finalTitle - $finalBody")
                    val intent = Intent(this, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }

                    // Request code 0 means every generic notification shares one PendingIntent;
                    // FLAG_UPDATE_CURRENT rewrites it, which changes nothing here because the
                    // intent carries no extras. FLAG_IMMUTABLE is required for apps targeting
                    // Android 12 and later.
                    val pendingIntent = android.app.PendingIntent.getActivity(
                        this@MyFirebaseMessagingService,
                        0,
                        intent,
                        android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
                    )

                    val notificationBuilder = androidx.core.app.NotificationCompat.Builder(this@MyFirebaseMessagingService, MOTION_FCM_CHANNEL)
                        .setContentTitle(finalTitle)
                        .setContentText(finalBody)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .build()

                    val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    // The current time in milliseconds, truncated to its low 32 bits (which may be
                    // negative), is used as the id, so each generic notification gets a new id and
                    // they stack instead of replacing one another.
                    notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder)
                    Log.d(TAG, "✅ Notification shown: $finalTitle")
                }
            }
        }
    }
    
    /**
     * The refreshed token is only logged here; nothing in this class stores it or sends it
     * anywhere.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "🔑 FCM Token refreshed")
    }

    
    /**
     * Show message notification
     */
    private fun showMessageNotification(
        senderId: String,
        senderName: String,
        messageText: String,
        chatId: String
    ) {
        // The extras tell MainActivity which screen to open; notification_type distinguishes this
        // intent from the live stream and channel post ones, which use different id keys.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("notification_type", "message")
            putExtra("chat_id", chatId)
            putExtra("sender_id", senderId)
        }
        
        // The request code is the chat id's hash, so each chat gets its own PendingIntent; two
        // chat ids with the same hash would share one, and FLAG_UPDATE_CURRENT would overwrite its
        // extras with the later chat's.
        val pendingIntent = PendingIntent.getActivity(
            this,
            chatId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // BigTextStyle lets the expanded notification show the full message; the collapsed view
        // shows only the single-line content text.
        val bigTextStyle = NotificationCompat.BigTextStyle()
            .bigText(messageText)
            .setBigContentTitle(senderName)
            .setSummaryText("MOTION")
        
        // On Android 8 and later, sound, vibration and priority come from the channel, so the
        // builder's sound, priority and vibrate pattern (no delay, 250 ms on, 250 ms off, 250 ms
        // on) apply only on older versions. The launcher bitmap is decoded again on every
        // notification.
        val notification = NotificationCompat.Builder(this, MOTION_FCM_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setContentTitle(senderName)
            .setContentText(messageText)
            .setSubText("MOTION")
            .setTicker("New message from $senderName on MOTION")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setStyle(bigTextStyle)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            .setVibrate(longArrayOf(0, 250, 250, 250))
            .build()
        
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The notification id matches the request code, so a new message in the same chat replaces
        // the previous notification instead of adding a second one.
        notificationManager.notify(chatId.hashCode(), notification)
        
        Log.d(TAG, "✅ Message notification shown from $senderName")
    }
    
    /**
     * Show live stream notification
     */
    private fun showLiveStreamNotification(
        channelId: String,
        channelName: String,
        liveStreamId: String,
        streamTitle: String,
        hostUsername: String
    ) {
        // The channel id and stream id travel as extras; only the stream id feeds the request code
        // and notification id below.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("notification_type", "live_stream")
            putExtra("channel_id", channelId)
            putExtra("live_stream_id", liveStreamId)
        }
        
        // Keyed by stream id, so two pushes for the same stream replace each other, while
        // different streams in the same channel appear side by side.
        val pendingIntent = PendingIntent.getActivity(
            this,
            liveStreamId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        val bigTextStyle = NotificationCompat.BigTextStyle()
            .bigText(streamTitle)
            .setBigContentTitle("🔴 $channelName is LIVE! • MOTION")
            .setSummaryText("Hosted by @$hostUsername")
        
        // This builder differs from the other two by PRIORITY_MAX, CATEGORY_EVENT, a longer
        // vibrate pattern and a red accent color; as with messages, priority and vibration are
        // taken from the channel on Android 8 and later.
        val notification = NotificationCompat.Builder(this, MOTION_FCM_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setContentTitle("🔴 $channelName is LIVE! • MOTION")
            .setContentText(streamTitle)
            .setSubText("Tap to watch now")
            .setTicker("$channelName is live streaming on MOTION")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setStyle(bigTextStyle)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            .setVibrate(longArrayOf(0, 400, 200, 400))
            .setColor(android.graphics.Color.parseColor("#FF0000")) // Red color for live
            .setColorized(true)
            .build()
        
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Uses the same hash as the PendingIntent request code, keeping the notification and its
        // tap action paired per stream.
        notificationManager.notify(liveStreamId.hashCode(), notification)
        
        Log.d(TAG, "✅ Live stream notification shown for $channelName")
    }
    
    /**
     * Show channel post notification
     */
    private fun showChannelPostNotification(
        channelId: String,
        channelName: String,
        postId: String,
        postContent: String,
        posterUsername: String
    ) {
        // post_id travels as an extra but does not feed the id, so tapping opens whichever post
        // the latest push for the channel carried.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("notification_type", "channel_post")
            putExtra("channel_id", channelId)
            putExtra("post_id", postId)
        }
        
        // Keyed by channel id rather than post id, so each new post in a channel replaces the
        // previous post notification and its PendingIntent extras.
        val pendingIntent = PendingIntent.getActivity(
            this,
            channelId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        val bigTextStyle = NotificationCompat.BigTextStyle()
            .bigText(postContent)
            .setBigContentTitle("$channelName • MOTION")
            .setSummaryText("@$posterUsername")
        
        // The content text puts the poster's handle before the post, e.g. poster "ann" and content
        // "hi" give "@ann: hi"; the expanded view shows the full post with the handle as summary.
        val notification = NotificationCompat.Builder(this, MOTION_FCM_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setContentTitle("$channelName • MOTION")
            .setContentText("@$posterUsername: $postContent")
            .setSubText("Channel Post")
            .setTicker("New post in $channelName on MOTION")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setStyle(bigTextStyle)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            .setVibrate(longArrayOf(0, 250, 250, 250))
            .setColor(android.graphics.Color.parseColor("#0084FF"))
            .build()
        
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Shares its id space with the other notifications, so a channel id and a chat id or
        // stream id with equal hash codes would replace each other's notifications.
        notificationManager.notify(channelId.hashCode(), notification)
        
        Log.d(TAG, "✅ Channel post notification shown from $channelName")
    }
}
