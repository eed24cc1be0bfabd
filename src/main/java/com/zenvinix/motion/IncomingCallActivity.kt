/*
 * Runs the full-screen incoming-call screen. onCreate reads the call extras, fills the views,
 * starts the photo load or shows the letter avatar, starts a repeating vibration and arms a 30 s
 * timeout. Accept, decline and destroy each call stopRinging first, which removes the timeout and
 * stops the vibration. Accept hands the call to MainActivity. Decline starts the reject on a
 * background thread and cancels the callId.hashCode() notification that CallUiLauncher posted.
 * activityRef holds the live instance so it can be closed from outside.
 */
package com.zenvinix.motion

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.call.CallJob
import app.call.IncomingCallTask
import app.call.SupplierTask
import java.lang.ref.WeakReference

/**
 * The full-screen incoming call, shown over the lock screen. It rings by vibration until it is
 * accepted, declined or times out after 30 s, which declines it.
 */
class IncomingCallActivity : FragmentActivity() {

    companion object {
        // The live screen, so that Flutter's dismissIncomingCall can close it
        var activityRef: WeakReference<IncomingCallActivity>? = null
    }

    var callId = ""
    var callerId = ""
    private var callerName = ""
    private var isVideoCall = false
    private var zegoPayload: String? = null
    lateinit var profileImageView: ImageView
    private var vibrator: Vibrator? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The task is created once per screen, so stopRinging removes the very instance that onCreate
     * posted.
     */
    private val timeoutTask = IncomingCallTask(this, 3)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityRef = WeakReference(this)
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        setContentView(R.layout.activity_incoming_call)

        // Missing extras fall back to empty ids and "Unknown Caller", so later code never sees a
        // null name.
        callId = intent.getStringExtra("callId") ?: ""
        callerId = intent.getStringExtra("callerId") ?: ""
        callerName = intent.getStringExtra("callerName") ?: "Unknown Caller"
        isVideoCall = intent.getBooleanExtra("isVideoCall", false)
        zegoPayload = intent.getStringExtra("zegoPayload")
        Log.d("IncomingCallActivity", "📞 Incoming ${if (isVideoCall) "video" else "voice"} call from $callerName ($callId)")

        profileImageView = findViewById(R.id.profileImage)
        findViewById<TextView>(R.id.callerName).text = callerName
        findViewById<TextView>(R.id.callType).text = if (isVideoCall) "Video call" else "Voice call"
        findViewById<Button>(R.id.acceptButton).setOnClickListener { acceptCall() }
        findViewById<Button>(R.id.declineButton).setOnClickListener { declineCall() }

        // The photo is loaded off the main thread; with no URL the letter avatar shows at once
        val profileUrl = intent.getStringExtra("callerProfileUrl")
        if (profileUrl.isNullOrEmpty()) {
            showLetterAvatar()
        } else {
            val loader = CallJob(profileUrl, this)
            Thread { loader.invoke() }.start()
        }

        vibrator = SupplierTask(this, 0).invoke() as Vibrator
        // Timings alternate off and on: 0 ms off, 1000 ms on, 1000 ms off. Repeat index 0 loops
        // the pattern, so the phone buzzes 1 s in every 2 s until cancel() is called.
        vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 1000, 1000), 0))
        handler.postDelayed(timeoutTask, 30_000L)
    }

    /** Shows the caller name's first letter on a plain circle in place of the photo. */
    fun showLetterAvatar() {
        val letterAvatar = findViewById<TextView>(R.id.letterAvatar)
        // Example: " ada" trims to "ada", takes "a" and upper-cases to "A". An empty or blank name
        // gives "?".
        letterAvatar.text = callerName.trim().take(1).uppercase().ifEmpty { "?" }
        letterAvatar.visibility = View.VISIBLE
        profileImageView.visibility = View.GONE
    }

    private fun acceptCall() {
        Log.d("IncomingCallActivity", "✅ Call accepted: $callId")
        stopRinging()
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already in the task and
            // delivers these extras to it, rather than creating a second instance. The snake_case
            // keys are the ones the call-action replay test feeds to MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("call_action", "accept")
            putExtra("call_id", callId)
            putExtra("caller_id", callerId)
            putExtra("caller_name", callerName)
            putExtra("is_video_call", isVideoCall)
            putExtra("show_call_screen", true)
            if (zegoPayload != null) putExtra("zegoPayload", zegoPayload)
        }
        startActivity(intent)
        finish()
    }

    /** Stops ringing, posts the reject to the call service off the main thread and closes. */
    fun declineCall() {
        Log.d("IncomingCallActivity", "❌ Call declined: $callId")
        stopRinging()
        Thread(IncomingCallTask(this, 4)).start()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This is the same id CallUiLauncher used for notify, so the ringing notification goes
        // away together with the screen.
        notificationManager.cancel(callId.hashCode())
        finish()
    }

    private fun stopRinging() {
        handler.removeCallbacks(timeoutTask)
        vibrator?.cancel()
        // Nulling the vibrator makes a second stopRinging call a no-op, for example accept or
        // decline followed by onDestroy.
        vibrator = null
    }

    override fun onDestroy() {
        stopRinging()
        // The reference is cleared only if it still points here, so a newer screen created before
        // this one is destroyed stays reachable.
        if (activityRef?.get() === this) activityRef = null
        super.onDestroy()
    }
}
