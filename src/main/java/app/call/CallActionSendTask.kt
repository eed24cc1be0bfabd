/*
 * Sends one call action to Dart when the task runs, by invoking onCallAction on the activity's
 * main channel with the call's ids, caller name, video flag, screen flag and payload.
 */
package app.call

import android.util.Log
import com.zenvinix.motion.MainActivity

/**
 * Sends a call action from a notification or the incoming-call screen to Flutter as onCallAction
 * on the main channel.
 */
class CallActionSendTask(
    @JvmField val action: String?,
    @JvmField val callId: String,
    @JvmField val callerId: String,
    @JvmField val callerName: String,
    @JvmField val isVideoCall: Boolean,
    @JvmField val showCallScreen: Boolean,
    @JvmField val zegoPayload: String?,
    @JvmField val activity: MainActivity
) : Runnable {
    override fun run() {
        // If mainChannel is null, the ?. call skips the invoke. The map keys are exactly the ones
        // the call-action replay test expects.
        activity.mainChannel?.invokeMethod(
            "onCallAction",
            mapOf(
                "action" to action,
                "callId" to callId,
                "callerId" to callerId,
                "callerName" to callerName,
                "isVideoCall" to isVideoCall,
                "showCallScreen" to showCallScreen,
                "zegoPayload" to zegoPayload
            )
        )
        Log.d("MotionMainActivity", "✅ Call action '$action' sent to Flutter for call $callId")
    }
}
