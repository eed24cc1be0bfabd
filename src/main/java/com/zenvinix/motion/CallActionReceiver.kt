package com.zenvinix.motion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat

/**
 * The outgoing call notification's End Call action. It ends the running MainActivity's call, so
 * Dart gets "disconnected" and "call_ended", and removes notification 1001 in any case.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "end_call") return
        Log.d("MotionCallManager", "📞 End Call action for call ${intent.getStringExtra("callId")}")
        MainActivity.activityRef?.get()?.callManager?.endCall()
        NotificationManagerCompat.from(context).cancel(1001)
    }
}
