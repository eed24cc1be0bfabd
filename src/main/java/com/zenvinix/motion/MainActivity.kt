/*
 * Hosts the Flutter UI and connects it to native code for calls, screenshot detection, audio
 * focus, biometrics and permissions. configureFlutterEngine sets up the method and event channels,
 * sends most calls on to CallChannelHandler instances chosen by route, and starts a timer that
 * sets flutterReady. handleIntent waits on flutterReady before acting on call intents. Lifecycle
 * callbacks register and remove several screenshot sources, and key events, pause/resume timing
 * and window focus produce more signals. Every signal goes through onScreenshotDetected, which
 * checks the shared suppression state (security flag, call transition, background grace, cooldown)
 * before telling Flutter.
 */
package com.zenvinix.motion

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import app.call.AudioFocusListener
import app.call.CallActionSendTask
import app.call.CallChannelHandler
import app.call.CallJob
import app.call.CallManager
import app.call.DispatchTask
import app.call.PayloadSendTask
import app.call.ScreenCaptureListener
import app.call.ScreenshotDeleter
import app.call.ScreenshotFileObserver
import app.call.ScreenshotObserver
import app.call.SupplierTask
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import receiver.VolumeReceiver

/**
 * The timing fields below are plain vars with no locking. They are read and written from lifecycle
 * callbacks, key dispatch and Runnables posted to main-looper Handlers, and the capture callback
 * is registered with the main executor.
 */
class MainActivity: FlutterFragmentActivity() {
    /**
     * Created in configureFlutterEngine. handleIntent and onScreenshotDetected call it with ?., so
     * anything they send before it exists is dropped without error.
     */
    var mainChannel: MethodChannel? = null
    var screenshotChannel: MethodChannel? = null
    var callManager: CallManager? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Holds the Result of the latest requestPermissions call until onRequestPermissionsResult
     * answers it for request code 1001. A newer call replaces an earlier one that has not been
     * answered yet.
     */
    var pendingPermissionResult: MethodChannel.Result? = null
    private var captureListener: ScreenCaptureListener? = null
    private var mediaObserver: ScreenshotObserver? = null
    private val fileObservers = mutableListOf<FileObserver>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read by every detection gate and by isVoIPActive. In this class only
     * enableScreenshotSecurity clears it, and it then turns that into a 5 s call transition.
     */
    var inVoIP = false
    var inCallTransition = false
    /**
     * Absolute deadline in epoch ms. onScreenshotDetected checks it separately from
     * inCallTransition, so suppression lasts until this time even if the flag is cleared first.
     */
    var callTransitionEnd = 0L
    /**
     * Starts true, and this class only ever sets it to true again.
     */
    var screenshotSecurityEnabled = true
    private var lastScreenshotTime = 0L  // Cooldown to prevent duplicate notifications
    private val screenshotCooldownMs = 2000L  // 2 second cooldown between screenshot detections
    /**
     * Set when the object is built and reset by enableScreenshotSecurity. Key, focus and
     * rapid-resume signals count only once now minus this value is more than securityWarmupMs.
     * Example: enabled at 10000, a signal at 18000 gives exactly 8000 and is ignored, while one at
     * 18001 counts.
     */
    var lastSecurityEnableTime = System.currentTimeMillis()  // Track when security was enabled
    val securityWarmupMs = 8000L  // 8 second warmup after security enable before detection starts
    /**
     * Zero means there is no focus loss waiting to be matched with a focus gain.
     */
    private var lostFocusTime = 0L  // Track when window focus was lost (for screenshot detection)
    private var inBackground = false  // Track if app is in background
    /**
     * Once set it is never reset to zero. Only signals within backgroundGraceMs of the latest
     * return from background are held back by it.
     */
    private var backgroundResumeTime = 0L  // Track when app returned from background
    private val backgroundGraceMs = 3000L  // 3 second grace period after background resume
    /**
     * Paired with powerPressTime: a press of either key within keyComboWindowMs of the other
     * counts as a key combo.
     */
    private var volumeDownTime = 0L  // Track when Volume Down was pressed
    private var powerPressTime = 0L  // Track when Power was pressed
    private val keyComboWindowMs = 1000L  // 1 second window for key combo detection
    private var volumeReceiver: VolumeReceiver? = null
    private var isResumed = false  // Track if activity is in resumed state
    /**
     * Stays -1 if reading the stream volume in onCreate fails.
     */
    var initialVolume = -1  // Initial STREAM_MUSIC volume
    /**
     * Stays zero until the first onPause. onResume uses zero to mean there has been no earlier
     * pause, so the first resume is never counted as rapid.
     */
    private var lastPauseTime = 0L  // Timestamp of the last onPause
    
    // Threshold for detecting rapid pause/resume (screenshot indicator)
    private val rapidResumeWindowMs = 500L
    
    /**
     * isFlutterForeground is true from onResume until onStop and is not cleared in onPause. An
     * overlay such as a dialog therefore still counts as foreground. activityRef is set in
     * onCreate and, being weak, does not keep a destroyed activity alive; readers must expect
     * get() to return null.
     */
    companion object {
        // Static flag to track Flutter foreground state across instances
        @Volatile
        var isFlutterForeground = false
        
        @Volatile
        var isSocketAlive = false
        
        // The running activity, for CallActionReceiver's End Call action
        var activityRef: WeakReference<MainActivity>? = null
    }
    
    /**
     * Creates the CallManager and all Flutter channels, enables screenshot security (which
     * restarts the detection warmup), then schedules the readiness flag and the replay of any
     * deferred call intent.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        // Initialize Call Manager
        callManager = CallManager(this)
        // Main-thread executor, so biometric callbacks run on the UI thread.
        biometricExecutor = ContextCompat.getMainExecutor(this)
        
        // Each channel's methods are answered by a CallChannelHandler for its route
        val callHandler = CallChannelHandler(this, CallChannelHandler.ROUTE_CALL)
        val incomingCallHandler = CallChannelHandler(this, CallChannelHandler.ROUTE_INCOMING_CALL)
        val screenSecurityHandler = CallChannelHandler(this, -1)
        val audioHandler = CallChannelHandler(this, CallChannelHandler.ROUTE_AUDIO)
        
        // Main channel for Flutter communication
        mainChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.motion/native"
        )
        
        // Every main-channel method goes to the ROUTE_CALL handler. requestPermissions is special
        // only in that its Result is kept first.
        mainChannel?.setMethodCallHandler { call, result ->
            // Store result for async callbacks
            if (call.method == "requestPermissions") {
                // Stored before the call is handed on, so the Result is already in place when the
                // system permission callback arrives.
                pendingPermissionResult = result
            }
            callHandler.onMethodCall(call, result)
        }
        
        // Event channel for Call state changes
        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.motion/call_events"
        ).setStreamHandler(object : EventChannel.StreamHandler {
            // The same sink is given to CallManager, so both feed a single Dart stream. onCancel
            // clears both, so nothing is sent to a stream that has closed.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
                callManager?.eventSink = events
            }
            
            override fun onCancel(arguments: Any?) {
                eventSink = null
                callManager?.eventSink = null
            }
        })
        
        // Biometric channel
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.motion/biometric"
        ).setMethodCallHandler(CallChannelHandler(this, CallChannelHandler.ROUTE_BIOMETRIC))
        
        // Incoming call channel - call control methods only
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.motion/incoming_call"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "initialize" -> {
                    // Just acknowledge initialization (native handling is already active)
                    Log.d("MotionMainActivity", "\u2705 Native call handler initialized")
                    // initialize is acknowledged here without reaching any handler. endCall,
                    // acceptCall and declineCall go to the ROUTE_CALL handler, and every other
                    // method goes to the ROUTE_INCOMING_CALL handler.
                    result.success(true)
                }
                "endCall" -> {
                    // Call control handled by CallManager
                    callHandler.onMethodCall(call, result)
                }
                "acceptCall" -> {
                    // Call control handled by CallManager
                    callHandler.onMethodCall(call, result)
                }
                "declineCall" -> {
                    // Call control handled by CallManager
                    callHandler.onMethodCall(call, result)
                }
                else -> incomingCallHandler.onMethodCall(call, result)
            }
        }
        
        // Permissions channel
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.zenvinix.motion/permissions"
        ).setMethodCallHandler(CallChannelHandler(this, CallChannelHandler.ROUTE_OVERLAY))
        
        // Screenshot prevention channel
        screenshotChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.motion/screenshot_security"
        )
        
        // enableSecurity reports true even when enabling fails, because enableScreenshotSecurity
        // catches its own exceptions and only logs them.
        screenshotChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "enableSecurity" -> {
                    enableScreenshotSecurity()
                    result.success(true)
                }
                "isVoIPActive" -> {
                    // Stays true for the 5 s post-call transition as well as during a call itself.
                    result.success(inVoIP || inCallTransition)
                }
                else -> screenSecurityHandler.onMethodCall(call, result)
            }
        }
        
        // Enable screenshot security
        enableScreenshotSecurity()
        
        // Media resource channel
        val mediaChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.motion.app/media"
        )
        
        // Only requestAudioFocus is answered in this class. Every other media method goes to the
        // ROUTE_AUDIO handler.
        mediaChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "requestAudioFocus" -> {
                    requestAudioFocus(result)
                }
                else -> audioHandler.onMethodCall(call, result)
            }
        }
        
        Log.d("MotionMainActivity", "\u2705 Flutter engine configured with native channels")
        Log.d("MotionMainActivity", "\uD83D\uDD12 Screenshot security enabled by default")
        Log.d("MotionMainActivity", "\uD83C\uDFA4 Media resource channel configured")
        
        // Mark Flutter as ready after it has initialized
        handler.postDelayed({
            // Readiness comes from a fixed 1500 ms delay, not from a signal sent by Dart.
            // handleIntent defers call actions until this runs.
            flutterReady = true
            Log.d("MainActivity", "\u2705 Flutter marked as ready")
        }, 1500) // Wait 1.5s for Flutter to initialize
        
        // Handle pending call intent after flutterReady is set
        handler.postDelayed({
            // Both Runnables are on the same main-looper handler, and this one is due 500 ms
            // later, so flutterReady is already true when handleIntent runs again and the intent
            // is not stored a second time. Only the latest deferred call intent is kept.
            pendingCallIntent?.let { intent ->
                Log.d("MainActivity", "\u2705 [CALL_UI_FIX] Processing pending call intent after Flutter ready")
                handleIntent(intent)
                pendingCallIntent = null
            }
        }, 2000) // Wait 2s total
    }
    
    /**
     * Watches volume and power key timing for screenshot-like patterns. It always returns the
     * super result, so the keys keep their normal effect.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val now = System.currentTimeMillis()
        // Key-based detection only counts while security is on, no call is active and the warmup has passed
        val detectionActive = screenshotSecurityEnabled && !inVoIP && !inCallTransition && now - lastSecurityEnableTime > securityWarmupMs
        
        when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    // No action on Volume Up
                }
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    // Both fields get the same time. volumeDownPressTime measures how long the key
                    // is held on release, and volumeDownTime is used for the combo with Power.
                    volumeDownPressTime = now
                    volumeDownTime = now
                    Log.d("MotionMainActivity", "\uD83D\uDD11 Volume Down DOWN at $now")
                    // Example: Power at 9500 and Volume Down at 10000 gives a 500 ms gap, under
                    // 1000, so it counts as a combo if detection is active.
                    if (now - powerPressTime < keyComboWindowMs && detectionActive) {
                        Log.i("MotionMainActivity", "\uD83D\uDCF8\uD83D\uDCF8\uD83D\uDCF8 Screenshot key combo (Volume Down after Power)!")
                        onScreenshotDetected("KeyCombo", null)
                    }
                } else if (event.action == KeyEvent.ACTION_UP) {
                    // Measured from the last ACTION_DOWN with repeatCount 0. Repeated down events
                    // while the key is held do not move the start time.
                    val heldMs = now - volumeDownPressTime
                    Log.d("MotionMainActivity", "\uD83D\uDD11 Volume Down UP at $now (held ${heldMs}ms)")
                    // Only holds from 50 to 400 ms count. Example: 120 ms counts, while 30 ms or
                    // 600 ms does not.
                    if (50L <= heldMs && heldMs <= briefPressMaxMs && detectionActive) {
                        Log.i("MotionMainActivity", "\uD83D\uDCF8\uD83D\uDCF8\uD83D\uDCF8 Brief Volume Down press (${heldMs}ms) - likely screenshot attempt!")
                        onScreenshotDetected("VolumeDownBrief", null)
                    }
                }
            }
            KeyEvent.KEYCODE_POWER -> {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    // Recorded whether or not detection is active, so a later Volume Down can
                    // still pair with it once detection turns on.
                    powerPressTime = now
                    Log.d("MotionMainActivity", "\uD83D\uDD11 Power pressed at $now")
                    // Same 1000 ms window as above, with the order reversed.
                    if (now - volumeDownTime < keyComboWindowMs && detectionActive) {
                        Log.i("MotionMainActivity", "\uD83D\uDCF8\uD83D\uDCF8\uD83D\uDCF8 Screenshot key combo (Power after Volume Down)!")
                        onScreenshotDetected("KeyCombo", null)
                    }
                }
            }
        }
        // The event is passed on whether or not it triggered a detection.
        return super.dispatchKeyEvent(event)
    }
    
    /**
     * Releases everything onCreate and configureFlutterEngine set up, each in its own try, so one
     * failure does not skip the later steps.
     */
    override fun onDestroy() {
        // Clean up call manager
        callManager?.let {
    // Ends any call and restores audio before the sink is cleared, so CallManager can still emit
    // while ending the call.
    try {
        // End any active calls
        it.endCall()
        
        // Restore audio state
        it.restoreAudioState()
        
        // Null out the event sink
        it.eventSink = null
        
        Log.d("MotionCallManager", "✅ CallManager cleaned up")
    } catch (e: Exception) {
        Log.e("MotionCallManager", "❌ Error during cleanup", e)
    }
}
        
        // Stop FileObservers for screenshot detection
        for (observer in fileObservers) {
            // Each observer is stopped in its own try so a failure on one still lets the rest
            // stop.
            try {
                observer.stopWatching()
            } catch (e: Exception) {
                Log.e("MotionMainActivity", "\u274C Failed to stop FileObserver", e)
            }
        }
        // Cleared so the list no longer holds observers that have stopped.
        fileObservers.clear()
        Log.d("MotionMainActivity", "\uD83D\uDD13 FileObservers stopped")
        
        // Unregister ScreenCaptureCallback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The capture callback API only exists from API 34, the same check used when
            // registering it.
            try {
                captureListener?.let {
                    unregisterScreenCaptureCallback(it)
                    Log.d("MotionMainActivity", "\uD83D\uDD13 ScreenCaptureCallback unregistered (Android 14+ API)")
                }
                captureListener = null
            } catch (e: Exception) {
                Log.e("MotionMainActivity", "\u274C Failed to unregister ScreenCaptureCallback", e)
            }
        }
        
        // Unregister MediaStore observer
        try {
            mediaObserver?.let {
                contentResolver.unregisterContentObserver(it)
                Log.d("MotionMainActivity", "\uD83D\uDD13 MediaStore observer unregistered")
            }
            mediaObserver = null
        } catch (e: Exception) {
            Log.e("MotionMainActivity", "\u274C Failed to unregister MediaStore observer", e)
        }
        
        // Unregister volume change broadcast receiver
        try {
            volumeReceiver?.let {
                unregisterReceiver(it)
                Log.d("MotionMainActivity", "\uD83D\uDD13 Volume change broadcast receiver unregistered")
            }
            volumeReceiver = null
        } catch (e: Exception) {
            Log.e("MotionMainActivity", "\u274C Failed to unregister volume change broadcast receiver", e)
        }
        
        // Called last, after all listeners have been removed.
        super.onDestroy()
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The same routing as for the launch intent in onCreate.
        handleIntent(intent)
    }
    
    /**
     * Set only by the delayed Runnable in configureFlutterEngine and never reset.
     */
    var flutterReady = false
    /**
     * Also bound to the main looper. It is used for the readiness timers and for the payload and
     * call-action sends.
     */
    val handler = Handler(Looper.getMainLooper())
    private val constructedAt: Long = System.currentTimeMillis()  // Track construction time
    private var volumeDownPressTime = 0L  // Track when Volume Down physical key was pressed
    /**
     * Upper limit in ms of a Volume Down hold that counts as a brief press. The lower limit is 50
     * ms in dispatchKeyEvent.
     */
    private val briefPressMaxMs = 400L  // Max hold time for a screenshot-style press
    /**
     * Kept while flutterReady is false and replayed 2000 ms after engine setup.
     */
    private var pendingCallIntent: Intent? = null // Store call intent if Flutter not ready
    
    /**
     * Handles four independent parts of one intent in order: call payload, call action,
     * notification tap, deep link. A call action that arrives before Flutter is ready stores the
     * intent and returns early, so the tap and deep-link parts wait for the replay. The payload
     * part runs on both passes.
     */
    private fun handleIntent(intent: Intent?) {
        Log.d("MotionMainActivity", "\uD83D\uDCDE [HANDLE_INTENT] Called with intent: ${intent?.getAction()}")
        Log.d("MotionMainActivity", "\uD83D\uDCDE [HANDLE_INTENT] Has zego_payload extra: ${intent?.hasExtra("zego_payload")}")
        Log.d("MotionMainActivity", "\uD83D\uDCDE [HANDLE_INTENT] Has from_zego_call extra: ${intent?.hasExtra("from_zego_call")}")
        
        // Handle ZegoCloud call notification payload
        var payload = if (intent?.hasExtra("zego_payload") == true) {
            // getStringExtra can still return null here if the extra exists but is not a String.
            // The length log then shows 0.
            val extraPayload = intent.getStringExtra("zego_payload")
            Log.d("MotionMainActivity", "\uD83D\uDCDE [HANDLE_INTENT] Got payload from intent, length: ${extraPayload?.length ?: 0}")
            extraPayload
        } else null
        
        // If no payload in extras but has from_zego_call flag, check SharedPreferences
        if (payload == null && intent?.hasExtra("from_zego_call") == true) {
            Log.d("MotionMainActivity", "\uD83D\uDCDE [HANDLE_INTENT] No payload in intent, checking SharedPreferences...")
            try {
                val prefs = getSharedPreferences("zego_call_prefs", Context.MODE_PRIVATE)
                val savedPayload = prefs.getString("pending_payload", null)
                // A missing timestamp reads as 0, which makes age the whole epoch time, so an
                // entry with no timestamp is always rejected.
                val timestamp = prefs.getLong("pending_timestamp", 0)
                val age = System.currentTimeMillis() - timestamp
                
                // Example: an entry saved 120000 ms ago is used, while one saved 300000 ms or more
                // ago is not.
                if (savedPayload != null && age < 300000) { // 5 minutes
                    payload = savedPayload
                    // The saved entry is removed once used, so a later intent cannot use it again.
                    Log.d("MotionMainActivity", "\uD83D\uDCDE [HANDLE_INTENT] \u2705 Got payload from SharedPreferences (age: ${age}ms)")
                    // Clear it
                    prefs.edit().remove("pending_payload").remove("pending_timestamp").apply()
                } else {
                    Log.d("MotionMainActivity", "\uD83D\uDCDE [HANDLE_INTENT] \u26A0\uFE0F No valid payload in SharedPreferences (age: ${age}ms)")
                }
            } catch (e: Exception) {
                Log.e("MotionMainActivity", "\uD83D\uDCDE [HANDLE_INTENT] Error reading SharedPreferences: ${e.message}")
            }
        }
        
        if (payload != null) {
            Log.d("MotionMainActivity", "\uD83D\uDCDE ============================================")
            Log.d("MotionMainActivity", "\uD83D\uDCDE ZegoCloud call payload ready to send")
            Log.d("MotionMainActivity", "\uD83D\uDCDE Payload length: ${payload.length}")
            Log.d("MotionMainActivity", "\uD83D\uDCDE Flutter Ready: $flutterReady")
            Log.d("MotionMainActivity", "\uD83D\uDCDE ============================================")
            
            // Send to Flutter via handler
            val zegoHandler = CallJob(this, payload)
            
            // When ready, a PayloadSendTask runs after 800 ms. Otherwise a DispatchTask is posted
            // after 2000 ms. Both are given the same CallJob.
            if (flutterReady) {
                // Flutter is ready - send after a short delay
                Log.d("MotionMainActivity", "\uD83D\uDCDE [ZEGO_CALL] Flutter ready, sending in 800ms...")
                handler.postDelayed(PayloadSendTask(zegoHandler, 0), 800)
            } else {
                // Flutter not ready - retry later
                Log.d("MotionMainActivity", "\uD83D\uDCDE [ZEGO_CALL] Flutter NOT ready, will retry...")
                handler.postDelayed(DispatchTask(1, this, zegoHandler), 2000)
            }
        }
        
        // Handle call action from notification
        if (intent?.hasExtra("call_action") == true) {
            val action = intent.getStringExtra("call_action")
            // Falls back to incoming_call_id when call_id is missing.
            val callId = intent.getStringExtra("call_id") ?:
                         intent.getStringExtra("incoming_call_id")
            val callerId = intent.getStringExtra("caller_id")
            val callerName = intent.getStringExtra("caller_name")
            val isVideoCall = intent.getBooleanExtra("is_video_call", false)
            val showCallScreen = intent.getBooleanExtra("show_call_screen", false)
            val zegoPayload: String? = intent.getStringExtra("zegoPayload")
            
            Log.d("MotionMainActivity", "\uD83D\uDCDE ============================================")
            Log.d("MotionMainActivity", "\uD83D\uDCDE Incoming call intent received:")
            Log.d("MotionMainActivity", "  Action: $action")
            Log.d("MotionMainActivity", "  Call ID: $callId")
            Log.d("MotionMainActivity", "  Caller ID: $callerId")
            Log.d("MotionMainActivity", "  Caller Name: $callerName")
            Log.d("MotionMainActivity", "  Is Video Call: $isVideoCall")
            Log.d("MotionMainActivity", "  Show Call Screen: $showCallScreen")
            Log.d("MotionMainActivity", "  Has ZegoCloud Payload: ${zegoPayload != null}")
            Log.d("MotionMainActivity", "  Flutter Ready: $flutterReady")
            Log.d("MotionMainActivity", "\uD83D\uDCDE ============================================")
            
            // Dismiss call notification when opening app from call
            if (callId != null) {
                // Cancels the notification whose id is callId.hashCode(), so it only dismisses a
                // notification posted with that same id.
                dismissCallNotification(callId)
            }
            
            // Store the call intent until Flutter is ready
            if (!flutterReady) {
                // Returning here skips the tap and deep-link parts on this pass. They run when the
                // stored intent is replayed.
                Log.d("MotionMainActivity", "⏳ [CALL_UI_FIX] Flutter not ready yet - storing call intent for later processing")
                pendingCallIntent = intent
                return
            }
            
            // Send to Flutter after a short delay
            if (callId != null && callerId != null && callerName != null) {
                // Sent only when callId, callerId and callerName are all present. action and
                // zegoPayload may be null. zegoPayload is read from the zegoPayload extra, not
                // from zego_payload.
                handler.postDelayed(CallActionSendTask(action, callId, callerId, callerName, isVideoCall, showCallScreen, zegoPayload, this), 500)
            }
        }
        
        // Handle channel post notification tap
        if (intent?.hasExtra("notification_type") == true) {
            val notificationType = intent.getStringExtra("notification_type")
            
            // Notification types other than channel_post and live_stream are ignored.
            if (notificationType == "channel_post") {
                val channelId = intent.getStringExtra("channel_id")
                val postId = intent.getStringExtra("post_id")
                
                Log.d("MotionMainActivity", "\uD83D\uDCE2 Channel post notification tapped:")
                Log.d("MotionMainActivity", "  Channel ID: $channelId")
                Log.d("MotionMainActivity", "  Post ID: $postId")
                
                // Dismiss the notification
                channelId?.let {
                    // A channel post notification is cancelled by channelId.hashCode(). A live
                    // stream notification is cancelled by liveStreamId.hashCode() instead.
                    dismissNotification(it.hashCode())
                }
                
                // Send to Flutter via main channel
                if (channelId != null && postId != null) {
                    val data = mapOf(
                        "type" to "channel_post",
                        "channelId" to channelId,
                        "postId" to postId
                    )
                    
                    mainChannel?.invokeMethod("notificationTapped", data)
                    Log.d("MotionMainActivity", "\u2705 Channel notification data sent to Flutter")
                }
            } else if (notificationType == "live_stream") {
                val channelId = intent.getStringExtra("channel_id")
                val liveStreamId = intent.getStringExtra("live_stream_id")
                
                Log.d("MotionMainActivity", "\uD83D\uDD34 Live stream notification tapped:")
                Log.d("MotionMainActivity", "  Channel ID: $channelId")
                Log.d("MotionMainActivity", "  Live Stream ID: $liveStreamId")
                
                // Dismiss the notification
                liveStreamId?.let {
                    // Cancelled by the stream id hash, while the data sent to Flutter needs both
                    // ids.
                    dismissNotification(it.hashCode())
                }
                
                // Send to Flutter via main channel
                if (channelId != null && liveStreamId != null) {
                    val data = mapOf(
                        "type" to "live_stream",
                        "channelId" to channelId,
                        "liveStreamId" to liveStreamId
                    )
                    
                    mainChannel?.invokeMethod("notificationTapped", data)
                    Log.d("MotionMainActivity", "\u2705 Live stream notification data sent to Flutter")
                }
            }
        }
        
        // Only URIs with the motion scheme are sent to Flutter, as their full string form. Other
        // schemes are ignored.
        intent?.data?.let { uri ->
            if (uri.scheme == "motion") {
                Log.d("MotionMainActivity", "Received deep link: $uri")
                mainChannel?.invokeMethod("deepLink", mapOf("url" to uri.toString()))
            }
        }
    }
    
    /**
     * Enable screenshot detection.
     * The no_screenshot Flutter plugin handles FLAG_SECURE.
     */
    fun enableScreenshotSecurity() {
        try {
            // Also restarts the 8 s warmup, so key, focus and rapid-resume signals pause again
            // after every call of this method.
            screenshotSecurityEnabled = true
            lastSecurityEnableTime = System.currentTimeMillis()
            
            // After a VoIP call, reset inVoIP and suppress all screenshot detection for 5 seconds.
            if (inVoIP) {
                inVoIP = false
                inCallTransition = true
                callTransitionEnd = System.currentTimeMillis() + 5000L  // 5s suppression window
                Log.i("MotionMainActivity", "🔒 Screenshot security enabled - AUTO-SUPPRESSING detection for 5000ms (post-call transition)")
                Handler(Looper.getMainLooper()).postDelayed({
                    inCallTransition = false
                    Log.d("MotionMainActivity", "🔒 Post-call suppression period ended, detection re-armed")
                }, 5000L)
            } else {
                Log.i("MotionMainActivity", "🔒 Screenshot security enabled (Flutter plugin handles FLAG_SECURE)")
            }
        } catch (e: Exception) {
            Log.e("MotionMainActivity", "\u274C Failed to enable screenshot security", e)
        }
    }
    
    /**
     * Cancels by the given id. Failures such as a missing service are only logged.
     */
    private fun dismissNotification(notificationId: Int) {
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            notificationManager.cancel(notificationId)
            Log.d("MotionMainActivity", "\u2705 Notification dismissed (ID: $notificationId)")
        } catch (e: Exception) {
            Log.e("MotionMainActivity", "\u274C Failed to dismiss notification", e)
        }
    }
    
    /**
     * Uses the same hashCode id as dismissNotification callers use for their ids, so it only
     * matches notifications posted under callId.hashCode().
     */
    private fun dismissCallNotification(callId: String) {
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            val notificationId = callId.hashCode()
            notificationManager.cancel(notificationId)
            Log.d("MotionMainActivity", "\u2705 Call notification dismissed: $callId (ID: $notificationId)")
        } catch (e: Exception) {
            Log.e("MotionMainActivity", "\u274C Failed to dismiss call notification", e)
        }
    }
    
    // -----------------------------------------------------------------
    // Screenshot handling - called by every detection source
    // -----------------------------------------------------------------
    
    fun onScreenshotDetected(via: String, filePath: String?) {
        // Checks run in a fixed order: security flag, call transition, background grace (not for
        // FileObserver or MediaStore), cooldown. Only a signal that passes all four updates
        // lastScreenshotTime.
        val now = System.currentTimeMillis()
        
        // Skip if security is disabled
        if (!screenshotSecurityEnabled) {
            Log.i("MotionMainActivity", "📸 Screenshot via $via but security DISABLED, skipping")
            return
        }
        
        // Skip during the post-call transition
        if (inCallTransition || now < callTransitionEnd) {
            // Checks the flag and the deadline, so either one on its own is enough to skip.
            Log.i("MotionMainActivity", "📸 Screenshot via $via but in CALL TRANSITION, skipping (false positive)")
            return
        }
        
        // Skip signals within the background resume grace period.
        // FileObserver/MediaStore are NOT affected by this grace period.
        if (backgroundResumeTime > 0L && via != "FileObserver" && via != "MediaStore") {
            // Example: back from background at 100000, then a KeyCombo at 102500 is 2500 ms in,
            // under 3000, so it is skipped. A FileObserver signal at the same moment still goes on
            // to the cooldown check.
            val sinceBackgroundResume = now - backgroundResumeTime
            if (sinceBackgroundResume < backgroundGraceMs) {
                Log.i("MotionMainActivity", "📸 Screenshot via $via but within BACKGROUND RESUME grace period (${sinceBackgroundResume}ms), skipping")
                return
            }
        }
        
        // Cooldown to prevent duplicate detections from multiple signals
        if (now - lastScreenshotTime < screenshotCooldownMs) {
            // Example: one detection accepted at 5000 and another signal at 6200 is 1200 ms later,
            // under 2000, so it is dropped. Rejected signals do not extend the cooldown.
            Log.i("MotionMainActivity", "📸 Screenshot via $via but within cooldown, skipping")
            return
        }
        // Stamped before deletion and notification, so a second source firing in the same burst
        // falls inside the cooldown.
        lastScreenshotTime = now
        
        Log.i("MotionMainActivity", "📸📸📸 SCREENSHOT DETECTED via $via! 📸📸📸")
        
        // Delete screenshot if path available
        if (filePath != null) {
            // Deletion runs 500 ms later on the main looper and only when a source passed a file
            // path.
            Handler(Looper.getMainLooper()).postDelayed(ScreenshotDeleter(filePath, this), 500)
        }
        
        // Notify on main thread
        runOnUiThread {
            // Notify Flutter layer for custom UI
            mainChannel?.invokeMethod("onScreenshotDetected", mapOf(
                "timestamp" to java.time.Instant.now().toString(),
                "detectionMethod" to via
            ))
        }
    }
    
    /**
     * Holds the last request built by requestAudioFocus. AudioManager needs that same object to
     * abandon focus.
     */
    var audioFocusRequest: AudioFocusRequest? = null
    
    /**
     * Set to the main executor in configureFlutterEngine. It stays null before then.
     */
    var biometricExecutor: Executor? = null
    
    // -----------------------------------------------------------------
    // Audio Focus Request
    // -----------------------------------------------------------------
    
    fun requestAudioFocus(result: MethodChannel.Result) {
        // Asks for transient exclusive focus with voice-communication speech attributes. Delayed
        // gain is not accepted, so the answer is settled right away: any result other than GRANTED
        // is reported to Flutter as false.
        try {
            Log.d("MotionMainActivity", "\uD83C\uDFA4 Requesting audio focus to acquire media resources...")
            
            val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
            
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            
            val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener(AudioFocusListener())
                .build()
            
            // Stored before the request is made, so it is kept even when the request is denied.
            audioFocusRequest = focusRequest
            
            val granted = audioManager.requestAudioFocus(focusRequest) == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            
            Log.d("MotionMainActivity", "\uD83C\uDFA4 Audio focus request result: ${if (granted) "GRANTED" else "DENIED"}")
            result.success(granted)
            
        } catch (e: Exception) {
            Log.e("MotionMainActivity", "\u274C Failed to request audio focus", e)
            // Any exception is returned to Dart as an error with code ERROR and the exception
            // message.
            result.error("ERROR", e.message, null)
        }
    }
    
    /**
     * Handles the launch intent, then registers four screenshot sources in turn (file observers,
     * capture callback, MediaStore observer, volume receiver), each in its own try. On API 34+ it
     * also checks full-screen intent permission.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i("MotionMainActivity", "\uD83D\uDD12 Screenshot blocking delegated to no_screenshot plugin")
        
        super.onCreate(savedInstanceState)
        // Set after super.onCreate so the reference points to a fully created activity.
        activityRef = WeakReference(this)
        
        // Handle initial intent
        handleIntent(intent)
        
        // Register screenshot detection observers
        Log.i("MotionMainActivity", "\uD83D\uDD12 Registering screenshot observers...")
        
        // 1. Register FileObservers for Screenshots folders
        Log.i("MotionMainActivity", "\uD83D\uDD12 Registering FileObservers for screenshot directories...")
        try {
            // Several entries can resolve to the same folder. Each one that exists gets its own
            // observer.
            val screenshotDirs = listOf(
                // Standard locations
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots"),
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshot"),
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots"),
                // Paths via external storage directory
                File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots"),
                File(Environment.getExternalStorageDirectory(), "Pictures/Screenshot"),
                File(Environment.getExternalStorageDirectory(), "DCIM/Screenshots"),
                // Hardcoded fallback paths
                File("/storage/emulated/0/Pictures/Screenshots"),
                File("/storage/emulated/0/Pictures/Screenshot"),
                File("/storage/emulated/0/DCIM/Screenshots"),
                File("/storage/emulated/0/Screenshots"),
                File("/storage/emulated/0/ScreenCapture"),
            )
            
            for (dir in screenshotDirs) {
                Log.i("MotionMainActivity", "\uD83D\uDCC1 Checking directory: ${dir.absolutePath} exists=${dir.exists()}")
                // Missing paths and plain files are skipped without an observer.
                if (dir.exists() && dir.isDirectory) {
                    try {
                        val observer = ScreenshotFileObserver(dir.absolutePath, this)
                        observer.startWatching()
                        // Only observers that started watching are added, so onDestroy stops only
                        // these.
                        fileObservers.add(observer)
                        Log.i("MotionMainActivity", "\u2705 FileObserver registered for: ${dir.absolutePath}")
                    } catch (e: Exception) {
                        Log.e("MotionMainActivity", "\u274C Failed to register FileObserver for ${dir.absolutePath}", e)
                    }
                }
            }
            Log.i("MotionMainActivity", "\uD83D\uDD12 Total FileObservers registered: ${fileObservers.size}")
        } catch (e: Exception) {
            Log.e("MotionMainActivity", "\u274C Failed to register FileObservers", e)
        }
        
        // 2. Register ScreenCaptureCallback (Android 14+ / API 34)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // Registered with the main executor. A missing capture-detection permission shows
                // up as a SecurityException, which leaves captureListener set but unregistered.
                captureListener = ScreenCaptureListener(this)
                this.registerScreenCaptureCallback(
                    getMainExecutor(),
                    captureListener!!
                )
                Log.d("MotionMainActivity", "\uD83D\uDD12 ScreenCaptureCallback registered (Android 14+ API)")
            } catch (secEx: SecurityException) {
                Log.w("MotionMainActivity", "\u26A0\uFE0F ScreenCaptureCallback not available (permission denied), using fallback")
            } catch (e: Exception) {
                Log.e("MotionMainActivity", "\u274C Failed to register ScreenCaptureCallback: ${e.message}")
            }
        }
        
        // 3. Register MediaStore observer for screenshot detection
        try {
            // The callback gets no URI and passes no path, so MediaStore detections never delete a
            // file.
            mediaObserver = ScreenshotObserver(mainHandler, SupplierTask(this, 1))
            // Watches external images with notifyForDescendants true, so changes to any item under
            // that URI reach the observer on mainHandler.
            contentResolver.registerContentObserver(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                true, 
                mediaObserver!!
            )
            Log.d("MotionMainActivity", "\uD83D\uDD12 MediaStore observer registered")
        } catch (e: Exception) {
            Log.e("MotionMainActivity", "\u274C Failed to register MediaStore observer", e)
        }
        
        // 4. Register volume change broadcast receiver
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Read once here and kept in initialVolume for the receiver to compare against.
            initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            Log.d("MotionMainActivity", "📻 Initial STREAM_MUSIC volume: $initialVolume")
            
            volumeReceiver = VolumeReceiver(this)
            val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
            // From API 33 the overload that takes a flag is used and the receiver is registered as
            // exported. Older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(volumeReceiver, filter, RECEIVER_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(volumeReceiver, filter)
            }
            Log.i("MotionMainActivity", "✅ Volume change monitor registered (initial vol: $initialVolume)")
        } catch (e: Exception) {
            Log.e("MotionMainActivity", "❌ Failed to register volume change broadcast receiver", e)
        }
        
        // 5. Check full-screen intent permission (Android 14+ / API 34)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            // The check runs on every onCreate, so the settings page opens on each launch until
            // the permission is granted.
            val canUseFullScreen = notificationManager.canUseFullScreenIntent()
            Log.d("MotionMainActivity", "📱 Full-screen intent permission: $canUseFullScreen")
            
            if (!canUseFullScreen) {
                Log.w("MotionMainActivity", "⚠️ FULL-SCREEN INTENT PERMISSION NOT GRANTED!")
                Log.w("MotionMainActivity", "⚠️ Incoming calls will NOT show full-screen UI on Android 14+")
                Log.w("MotionMainActivity", "⚠️ User needs to enable this in Settings > Apps > MOTION > Notifications")
                
                // Open settings to guide user
                try {
                    // Opens this package's full-screen intent settings page. NEW_TASK is set and
                    // any failure to launch it is only logged.
                    val intent = Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                    intent.data = Uri.parse("package:$packageName")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.e("MotionMainActivity", "Failed to open full-screen intent settings", e)
                }
            } else {
                Log.i("MotionMainActivity", "✅ Full-screen intent permission is GRANTED")
            }
        }
    }
    
    /**
     * Answers the Dart requestPermissions call kept in pendingPermissionResult.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        // Other request codes pass through to super only and leave the pending Result untouched.
        if (requestCode == 1001) {
            // An empty grantResults array makes all() return true.
            val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            pendingPermissionResult?.success(allGranted)
            pendingPermissionResult = null
            Log.d("MotionMainActivity", "Permission request result: $allGranted")
        }
    }

    /**
     * Marks the activity as foreground and tells a return from background apart from a quick
     * pause/resume, which can be a screenshot sign.
     */
    override fun onResume() {
        super.onResume()
        isResumed = true
        isFlutterForeground = true
        
        val now = System.currentTimeMillis()
        // Measured against the last onPause. Example: pause at 20000 and resume at 20300 gives
        // 300, under the 500 ms window.
        val timeSincePause = now - lastPauseTime
        
        // If returning from background, start the grace period and skip rapid resume detection.
        if (inBackground) {
            // Starts the 3000 ms grace used by onScreenshotDetected. The rapid-resume check is
            // skipped because a pause that ended in onStop is not a quick interruption.
            backgroundResumeTime = now
            inBackground = false
            Log.d("MotionMainActivity", "\uD83D\uDCF1 onResume from BACKGROUND at $now - grace period active for ${backgroundGraceMs}ms")
        } else {
            // Only check for rapid pause/resume if NOT returning from background.
            Log.d("MotionMainActivity", "\uD83D\uDCF1 onResume at $now, timeSincePause=$timeSincePause ms")
            // Needs an earlier pause and a gap under rapidResumeWindowMs.
            if (lastPauseTime > 0 && timeSincePause < rapidResumeWindowMs) {
                // The same gates as key and focus detection: security on, no call or call
                // transition, and warmup over.
                if (screenshotSecurityEnabled && !inVoIP && !inCallTransition && now - lastSecurityEnableTime > securityWarmupMs) {
                    Log.i("MotionMainActivity", "📸📸📸 Detected rapid pause/resume - possible screenshot attempt!")
                    onScreenshotDetected("RapidResume", null)
                } else if (screenshotSecurityEnabled) {
                    Log.d("MotionMainActivity", "📸 Rapid resume detected but SUPPRESSED: inVoIP=$inVoIP inCallTransition=$inCallTransition graceRemaining=${securityWarmupMs - (now - lastSecurityEnableTime)}ms")
                }
            }
        }
    }
    
    /**
     * Records the pause time for the rapid-resume check in onResume.
     */
    override fun onPause() {
        super.onPause()
        lastPauseTime = System.currentTimeMillis()
        // Don't reset isFlutterForeground here - only onStop should do that
        isResumed = false
        
        Log.d("MotionMainActivity", "\uD83D\uDCF1 onPause at $lastPauseTime (isFlutterForeground stays true)")
    }
    
    /**
     * Marks the activity as backgrounded so the next onResume starts the grace period instead of
     * checking for a rapid resume.
     */
    override fun onStop() {
        super.onStop()
        // App fully went to background (not just paused by dialog/notification)
        inBackground = true
        isFlutterForeground = false
        // Clears any focus loss not yet matched, so regaining focus after returning is not counted
        // as a short loss.
        lostFocusTime = 0L  // Reset focus tracking
        Log.d("MotionMainActivity", "\uD83D\uDCF1 onStop - app fully backgrounded, isFlutterForeground=false")
    }
    
    /**
     * Track window focus changes as an alternative detection method.
     * Screenshot often causes: focus LOST (screen capture) -> focus GAINED (restore).
     * If this happens within a short timeframe (< 2000ms), it's likely a screenshot.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // A focus loss is recorded only while the detection gates pass. On focus gain the gates
        // are checked again before reporting.
        super.onWindowFocusChanged(hasFocus)
        val now = System.currentTimeMillis()
        
        if (!hasFocus) {
            // Window lost focus - track the time
            if (screenshotSecurityEnabled && !inVoIP && !inCallTransition && now - lastSecurityEnableTime > securityWarmupMs) {
                lostFocusTime = now
                Log.d("MotionMainActivity", "📸 Window focus LOST at $now (possible screenshot)")
            }
        } else {
            // Window gained focus
            if (lostFocusTime > 0) {
                // Example: lost at 40000 and regained at 40900 gives 900 ms, under 2000, so it is
                // reported if the gates still pass.
                val focusLossDuration = now - lostFocusTime
                
                // If focus was lost for a short time (< 2000ms), likely a screenshot attempt
                if (focusLossDuration < 2000) {
                    if (screenshotSecurityEnabled && !inVoIP && !inCallTransition && now - lastSecurityEnableTime > securityWarmupMs) {
                        Log.i("MotionMainActivity", "📸📸📸 Window focus regained after ${focusLossDuration}ms - possible screenshot attempt!")
                        onScreenshotDetected("WindowFocusChange", null)
                    }
                }
                // Reset after any gain that followed a recorded loss, whether or not it was
                // reported, so each loss is matched once.
                lostFocusTime = 0
            }
        }
    }
}
