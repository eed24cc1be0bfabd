/*
 * Answers Flutter method-channel calls for one native feature area, picked by the route number
 * given at construction: audio focus, call control, biometrics, incoming-call screens, overlay and
 * full-screen-intent permissions, or screenshot security. onMethodCall switches on the route and
 * then each handler switches on the method name. Each branch replies with success, error or
 * notImplemented, or hands the Result to code that replies later: activity.requestAudioFocus, the
 * stored pendingPermissionResult, or BiometricCallback. State shared with the rest of the app
 * lives on MainActivity: the audio focus request, callManager, the static socket-alive flag, the
 * screenshot and call-transition flags, and the biometric executor. Pending incoming-call details
 * are read from and cleared in a private SharedPreferences file, so the key names here must match
 * those used by whatever saves them.
 */
package app.call

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telecom.TelecomManager
import android.util.Log
import android.view.WindowManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.zenvinix.motion.IncomingCallActivity
import com.zenvinix.motion.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * One instance serves one channel with a fixed route, so a channel built with ROUTE_CALL never
 * reaches the biometric or overlay methods. The handler keeps a strong reference to the activity
 * for as long as the channel holds it.
 */
class CallChannelHandler(
    val activity: MainActivity,
    val route: Int,
) : MethodChannel.MethodCallHandler {

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (route) {
      ROUTE_AUDIO -> handleAudio(call, result)
      ROUTE_CALL -> handleCall(call, result)
      ROUTE_BIOMETRIC -> handleBiometric(call, result)
      ROUTE_INCOMING_CALL -> handleIncomingCall(call, result)
      ROUTE_OVERLAY -> handleOverlayPermission(call, result)
      else -> handleScreenSecurity(call, result)
    }
  }

  /**
   * Three method names are handled here. activateAudioSession and requestAudioFocus both go to the
   * same activity method, which takes the Result and answers it itself.
   */
  private fun handleAudio(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "abandonAudioFocus" -> {
        try {
          Log.d("MotionMainActivity", "🎤 Abandoning audio focus...")
          val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
          // audioFocusRequest is a mutable field on the activity. It is read here and set back to
          // null after the request-based abandon, so a second abandon call in a row takes the
          // listener-based branch instead.
          val focusRequest = activity.audioFocusRequest
          if (focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest)
            activity.audioFocusRequest = null
            Log.d("MotionMainActivity", "✅ Audio focus abandoned (API 26+)")
          } else {
            // With no stored request, the deprecated listener-based call is made with a null
            // listener. The reply is true on either branch unless the call throws.
            audioManager.abandonAudioFocus(null)
            Log.d("MotionMainActivity", "✅ Audio focus abandoned (legacy)")
          }
          result.success(true)
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "❌ Failed to abandon audio focus", e)
          result.error("ERROR", e.message, null)
        }
      }

      "activateAudioSession" -> activity.requestAudioFocus(result)

      "requestAudioFocus" -> activity.requestAudioFocus(result)

      else -> result.notImplemented()
    }
  }

  /**
   * Covers call control, pending-call storage and permissions. endCall, startOutgoingCall,
   * setCallMuted and setCallOnHold all work through activity.callManager. When that is null they
   * change nothing but still reply with success.
   */
  private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "endCall" -> {
        try {
          activity.callManager?.endCall()
          result.success(null)
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "Error ending call", e)
          result.error("ERROR", e.message, null)
        }
      }

      "setSocketAlive" -> {
        // Any argument that is not a Boolean sets the flag to false, including a missing argument
        // or a map. The flag lives on MainActivity rather than on this handler, so every handler
        // instance sees the same value.
        MainActivity.isSocketAlive = call.arguments as? Boolean ?: false
        Log.d("MotionMainActivity", "📡 Socket alive flag set to: ${MainActivity.isSocketAlive}")
        result.success(true)
      }

      "getPendingCallFromPrefs" -> {
        try {
          Log.d("MotionMainActivity", "📞 [GET_PENDING] Flutter requesting pending call from SharedPreferences...")
          val prefs = activity.getSharedPreferences("zego_call_prefs", Context.MODE_PRIVATE)
          val payload = prefs.getString("pending_payload", null)
          val callerName = prefs.getString("pending_caller_name", null)
          val callerId = prefs.getString("pending_caller_id", null)
          // pending_is_video reads as false and pending_timestamp as 0 when those keys are absent.
          val isVideo = prefs.getBoolean("pending_is_video", false)
          val timestamp = prefs.getLong("pending_timestamp", 0L)
          // Both a payload and a positive timestamp are needed. A payload saved without a
          // timestamp is answered as if no call were pending, and the preferences are left as they
          // are.
          if (payload != null && timestamp > 0L) {
            // Worked numbers: if the call was saved at T and read at T + 120000, ageMs is 120000
            // and the call is returned. At T + 300000 the strict less-than fails and the call
            // counts as expired. If the clock moved back after saving, ageMs is negative and still
            // passes.
            val ageMs = System.currentTimeMillis() - timestamp
            // Pending calls older than 5 minutes are discarded
            if (ageMs < 300000L) {
              Log.d("MotionMainActivity", "📞 [GET_PENDING] ✅ Found pending call (age: ${ageMs}ms)")
              Log.d("MotionMainActivity", "📞 [GET_PENDING] Caller: $callerName ($callerId), video: $isVideo")
              // A missing caller name or id falls back to a placeholder string, so Flutter gets
              // non-null values for them in this branch. timestamp and ageMs are sent as Long
              // values.
              result.success(
                mapOf(
                  "payload" to payload,
                  "callerName" to (callerName ?: "Unknown"),
                  "callerId" to (callerId ?: "unknown"),
                  "isVideoCall" to isVideo,
                  "timestamp" to timestamp,
                  "ageMs" to ageMs,
                )
              )
            } else {
              Log.d("MotionMainActivity", "📞 [GET_PENDING] ⚠️ Pending call expired (age: ${ageMs}ms > 5min)")
              // clear() wipes every key in this preferences file, not only the five pending_ keys
              // that clearPendingCallPrefs removes. apply() writes in the background, so the null
              // reply does not wait for the disk.
              prefs.edit().clear().apply()
              result.success(null)
            }
          } else {
            Log.d("MotionMainActivity", "📞 [GET_PENDING] No pending call in SharedPreferences")
            result.success(null)
          }
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "📞 [GET_PENDING] Error reading SharedPreferences", e)
          result.error("ERROR", e.message, null)
        }
      }

      "clearPendingCallPrefs" -> {
        try {
          Log.d("MotionMainActivity", "📞 [CLEAR_PENDING] Clearing pending call from SharedPreferences...")
          // Removes only the five keys that getPendingCallFromPrefs reads, leaving any other
          // entries in the file alone. A later read then finds a null payload and answers null.
          activity.getSharedPreferences("zego_call_prefs", Context.MODE_PRIVATE).edit()
            .remove("pending_payload")
            .remove("pending_caller_name")
            .remove("pending_caller_id")
            .remove("pending_is_video")
            .remove("pending_timestamp")
            .apply()
          Log.d("MotionMainActivity", "📞 [CLEAR_PENDING] ✅ Cleared")
          result.success(true)
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "📞 [CLEAR_PENDING] Error clearing SharedPreferences", e)
          result.error("ERROR", e.message, null)
        }
      }

      "checkPermissions" -> {
        try {
          // Only checks grants and never shows a dialog; requestPermissions is the prompting path.
          // The map always has the same three Boolean keys.
          result.success(
            mapOf(
              "microphone" to (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED),
              "camera" to (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED),
              "manageOwnCalls" to (ContextCompat.checkSelfPermission(activity, Manifest.permission.MANAGE_OWN_CALLS) == PackageManager.PERMISSION_GRANTED),
            )
          )
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "Error checking permissions", e)
          result.error("ERROR", e.message, null)
        }
      }

      "registerForCalls" -> {
        try {
          val telecomManager = activity.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
          if (!telecomManager.isInCall) {
            Log.d("MotionMainActivity", "Registering for call management")
          }
          result.success(true)
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "Error registering for calls", e)
          result.error("ERROR", e.message, null)
        }
      }

      "openAppSettings" -> {
        try {
          // Opens this app's page in system settings as a new task. The reply is sent as soon as
          // the screen is started, not when the user comes back.
          val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", activity.packageName, null)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
          }
          activity.startActivity(intent)
          result.success(null)
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "Error opening app settings", e)
          result.error("ERROR", e.message, null)
        }
      }

      "setCallMuted" -> {
        val args = call.arguments
        try {
          // The arguments must be a map holding a Boolean isMuted. Anything else is answered with
          // INVALID_ARGUMENTS before the call manager is touched, for example a bare true or a map
          // whose isMuted is the string "true".
          val isMuted = (args as? Map<*, *>)?.get("isMuted") as? Boolean
          if (isMuted == null) {
            result.error("INVALID_ARGUMENTS", "Missing muted state", null)
          } else {
            val callManager = activity.callManager
            // With no call manager, or a manager with no current call, the mute request is dropped
            // but still answered with success(null).
            if (callManager != null) {
              val currentCall = callManager.currentCall
              if (currentCall != null) {
                // This inner catch only logs. A failure while applying the mute therefore still
                // reaches success(null) below rather than an error reply.
                try {
                  // The mute flag is set on the call and on the microphone, then pushed through
                  // publishCallState so both stay in step.
                  currentCall.isMuted = isMuted
                  // audioManager is nullable on the call manager. When it is null, the call's flag
                  // is still set and published and only the microphone is left unchanged.
                  callManager.audioManager?.setMicrophoneMute(isMuted)
                  callManager.publishCallState(currentCall)
                  Log.d("MotionCallManager", "✅ Call mute state changed: $isMuted")
                } catch (e: Exception) {
                  Log.e("MotionCallManager", "❌ Error setting call muted", e)
                }
              }
            }
            result.success(null)
          }
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "Error setting call muted", e)
          result.error("ERROR", e.message, null)
        }
      }

      "requestPermissions" -> {
        val args = call.arguments
        try {
          val permissionArgs = args as? Map<*, *>
          // The defaults differ. Camera is requested only when the argument is explicitly true.
          // The microphone is requested unless it is explicitly false. With no arguments at all,
          // the list is RECORD_AUDIO plus MANAGE_OWN_CALLS.
          val camera = permissionArgs?.get("camera") as? Boolean ?: false
          val microphone = permissionArgs?.get("microphone") as? Boolean ?: true
          val permissions = ArrayList<String>()
          if (microphone) {
            permissions.add(Manifest.permission.RECORD_AUDIO)
          }
          if (camera) {
            permissions.add(Manifest.permission.CAMERA)
          }
          // MANAGE_OWN_CALLS is added on every request, whatever the arguments say.
          permissions.add(Manifest.permission.MANAGE_OWN_CALLS)
          // Only permissions not yet granted go to the system dialog. If every one is already
          // granted, the reply is an immediate true and no dialog appears.
          val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
          }
          if (missing.isEmpty()) {
            result.success(true)
          } else {
            // The result is answered once the permission dialog returns
            activity.pendingPermissionResult = result
            // The Result is stored before the dialog opens because the outcome reaches the
            // activity later through its permission callback. Because the field holds a single
            // Result, a second request made before the first returns replaces the stored Result.
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 1001)
          }
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "Error requesting permissions", e)
          result.error("ERROR", e.message, null)
        }
      }

      "startOutgoingCall" -> {
        val args = call.arguments
        try {
          val callArgs = args as? Map<*, *>
          // contactName and contactId must both be strings, or the call is refused with
          // INVALID_ARGUMENTS. hasVideo defaults to false. When callManager is null, nothing is
          // started but the reply is still success(null).
          val contactName = callArgs?.get("contactName") as? String
          val contactId = callArgs?.get("contactId") as? String
          val hasVideo = callArgs?.get("hasVideo") as? Boolean ?: false
          if (contactName != null && contactId != null) {
            activity.callManager?.startOutgoingCall(contactName, contactId, hasVideo)
            result.success(null)
          } else {
            result.error("INVALID_ARGUMENTS", "Missing required arguments", null)
          }
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "Error starting outgoing call", e)
          result.error("ERROR", e.message, null)
        }
      }

      "setCallOnHold" -> {
        val args = call.arguments
        try {
          // Follows the same argument and null-manager rules as setCallMuted. Hold only sets the
          // flag on the call and publishes it. Unlike mute, the audio manager is not touched.
          val isOnHold = (args as? Map<*, *>)?.get("isOnHold") as? Boolean
          if (isOnHold == null) {
            result.error("INVALID_ARGUMENTS", "Missing hold state", null)
          } else {
            val callManager = activity.callManager
            if (callManager != null) {
              val currentCall = callManager.currentCall
              if (currentCall != null) {
                try {
                  currentCall.isOnHold = isOnHold
                  callManager.publishCallState(currentCall)
                  Log.d("MotionCallManager", "✅ Call hold state changed: $isOnHold")
                } catch (e: Exception) {
                  Log.e("MotionCallManager", "❌ Error setting call on hold", e)
                }
              }
            }
            result.success(null)
          }
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "Error setting call on hold", e)
          result.error("ERROR", e.message, null)
        }
      }

      else -> result.notImplemented()
    }
  }

  /**
   * The availability check replies straight away. authenticateWithBiometrics hands the Result to
   * BiometricCallback, which answers when the prompt finishes.
   */
  private fun handleBiometric(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "checkBiometricAvailability" -> {
        try {
          val biometricManager = BiometricManager.from(activity)
          // Two separate queries are made: one for any biometric class, strong or weak, and one
          // for device credential alone. Availability is true if either succeeds, so a device with
          // only a PIN or pattern reports as available.
          val canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.BIOMETRIC_WEAK)
          val deviceCredentialAvailable = biometricManager.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL)

          val biometricAvailable = canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS
          val credentialAvailable = deviceCredentialAvailable == BiometricManager.BIOMETRIC_SUCCESS
          val isAvailable = biometricAvailable || credentialAvailable

          val biometricType = when {
            isAvailable -> "fingerprint"
            canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "fingerprint"
            else -> "none"
          }

          val isEnrolled = biometricAvailable || credentialAvailable

          // The message comes only from the biometric query, never from the credential query. When
          // neither query succeeds, the biometric status code picks the text, and codes not listed
          // give a null error.
          val error = when {
            isAvailable -> null
            canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "No biometric hardware available"
            canAuthenticate == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "Biometric hardware unavailable"
            canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "No biometric credentials enrolled. Set up fingerprint or PIN in device settings."
            canAuthenticate == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "Security update required"
            canAuthenticate == BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> "Biometric authentication not supported"
            canAuthenticate == BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> "Biometric status unknown"
            else -> null
          }

          val response = mapOf(
            "isAvailable" to isAvailable,
            "biometricType" to biometricType,
            "isEnrolled" to isEnrolled,
            "error" to error,
          )

          // The map carries a null error when authentication is available. The reply is sent
          // before the log line.
          result.success(response)
          Log.d("MotionMainActivity", "Biometric availability check: $response")
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "Error checking biometric availability", e)
          result.error("ERROR", e.message, null)
        }
      }

      "authenticateWithBiometrics" -> {
        try {
          val args = call.arguments as? Map<*, *>
          // reason becomes the prompt subtitle. fallbackToPasscode defaults to true when it is
          // missing or not a Boolean.
          val reason = args?.get("reason") as? String ?: "Authenticate with biometrics"
          val fallbackToPasscode = args?.get("fallbackToPasscode") as? Boolean ?: true

          val promptInfo =
            BiometricPrompt.PromptInfo.Builder()
              .apply {
                setTitle("Unlock MOTION")
                setSubtitle(reason)
                // BiometricPrompt refuses a negative button when device credential is allowed, and
                // requires one when it is not. That is why the fallback branch sets no button and
                // the other branch sets Cancel.
                if (fallbackToPasscode) {
                  setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                } else {
                  setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.BIOMETRIC_WEAK)
                  setNegativeButtonText("Cancel")
                }
              }
              .build()

          // biometricExecutor is force-unwrapped. If the activity has not set it, the
          // NullPointerException is caught below and sent back as an ERROR reply.
          val biometricPrompt = BiometricPrompt(activity, activity.biometricExecutor!!, BiometricCallback(result))

          // authenticate returns at once and shows the prompt. On this path no reply is sent here,
          // because BiometricCallback answers the Result when the prompt ends.
          biometricPrompt.authenticate(promptInfo)
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "Error during biometric authentication", e)
          result.error("ERROR", e.message, null)
        }
      }

      else -> result.notImplemented()
    }
  }

  /**
   * Launches and dismisses the native incoming-call screen, reports related permission status, and
   * adds lock-screen window flags to the main activity. IncomingCallActivity.activityRef is this
   * handler's only link back to a screen it launched.
   */
  private fun handleIncomingCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "showIncomingCall" -> {
        val args = call.arguments
        try {
          val callArgs = args as? Map<*, *>
          // Missing or non-string fields fall back to placeholders, so the screen receives values
          // for these four. callerProfileUrl is the only field that can be null, and it is passed
          // on as a null String extra.
          val callId = callArgs?.get("callId") as? String ?: "unknown"
          val callerId = callArgs?.get("callerId") as? String ?: "unknown"
          val callerName = callArgs?.get("callerName") as? String ?: "Unknown Caller"
          val isVideoCall = callArgs?.get("isVideoCall") as? Boolean ?: false
          val callerProfileUrl = callArgs?.get("callerProfileUrl") as? String

          Log.d("MotionMainActivity", "📞 [INCOMING_CALL] Launching IncomingCallActivity:")
          Log.d("MotionMainActivity", "   Call ID: $callId")
          Log.d("MotionMainActivity", "   Caller: $callerName ($callerId)")
          Log.d("MotionMainActivity", "   Video: $isVideoCall")

          val intent = Intent(activity, IncomingCallActivity::class.java).apply {
            // NEW_TASK lets the screen be started as its own task. NO_HISTORY drops it from the
            // stack once the user leaves it. EXCLUDE_FROM_RECENTS keeps it out of the recents
            // list.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            putExtra("callId", callId)
            putExtra("callerId", callerId)
            putExtra("callerName", callerName)
            putExtra("isVideoCall", isVideoCall)
            putExtra("callerProfileUrl", callerProfileUrl)
          }
          activity.startActivity(intent)

          // true means the launch was requested. startActivity does not wait for the screen to
          // appear.
          result.success(true)
          Log.d("MotionMainActivity", "✅ [INCOMING_CALL] IncomingCallActivity launched successfully")
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "❌ [INCOMING_CALL] Failed to launch IncomingCallActivity", e)
          result.error("ERROR", e.message, null)
        }
      }

      "dismissIncomingCall" -> {
        try {
          // A null reference, a null target, or a target that is finishing or destroyed all count
          // as no screen, and the reply is false.
          val incomingCallActivity = IncomingCallActivity.activityRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
          if (incomingCallActivity != null) {
            Log.d("MotionMainActivity", "📞 Dismissing native IncomingCallActivity from Flutter")
            // runOnUiThread runs the block at once when already on the main thread and queues it
            // otherwise. Finishing is itself asynchronous, so true confirms the request, not that
            // the task is gone.
            incomingCallActivity.runOnUiThread {
              incomingCallActivity.finishAndRemoveTask()
            }
            result.success(true)
          } else {
            Log.d("MotionMainActivity", "📞 No active IncomingCallActivity to dismiss")
            result.success(false)
          }
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "❌ Failed to dismiss IncomingCallActivity", e)
          result.error("ERROR", e.message, null)
        }
      }

      "requestIncomingCallPermissions" -> {
        try {
          Log.d("MotionMainActivity", "🔐 Requesting incoming call permissions")
          result.success(true)
          Log.d("MotionMainActivity", "✅ Incoming call permissions handled")
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "❌ Failed to request incoming call permissions", e)
          result.error("ERROR", e.message, null)
        }
      }

      "checkIncomingCallPermissions" -> {
        try {
          // Only the overlay and wake-lock entries are queried on the device. The other three
          // entries are fixed true values.
          val permissions = mapOf(
            "SYSTEM_ALERT_WINDOW" to Settings.canDrawOverlays(activity),
            "USE_FULL_SCREEN_INTENT" to true,
            "WAKE_LOCK" to (ContextCompat.checkSelfPermission(activity, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED),
            "SHOW_WHEN_LOCKED" to true,
            "TURN_SCREEN_ON" to true,
          )
          result.success(permissions)
          Log.d("MotionMainActivity", "✅ Incoming call permissions checked")
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "❌ Failed to check incoming call permissions", e)
          result.error("ERROR", e.message, null)
        }
      }

      "wakeUpDevice" -> {
        val args = call.arguments
        try {
          Log.d("MotionMainActivity", "📱 [CALL_UI_FIX] Waking up device for incoming call")

          // The flags go on MainActivity's own window, not on IncomingCallActivity. KEEP_SCREEN_ON
          // keeps the display lit while this window is visible. If the window is null, the flags
          // are skipped and the reply is still true.
          activity.window?.apply {
            addFlags(
              WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            )
          }

          Log.d("MotionMainActivity", "✅ [CALL_UI_FIX] Window flags applied for wake up")

          val wakeUpArgs = args as? Map<*, *>
          val vibrationPattern = wakeUpArgs?.get("vibratePattern") as? List<*>
          if (vibrationPattern != null) {
            Log.d("MotionMainActivity", "⚠️ [CALL_UI_FIX] Vibration requested but not implemented")
          }

          result.success(true)
          Log.d("MotionMainActivity", "✅ [CALL_UI_FIX] Device wake up completed")
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "❌ [CALL_UI_FIX] Failed to wake up device", e)
          result.error("ERROR", e.message, null)
        }
      }

      "getIncomingCallStatus" -> {
        try {
          // Only hasSystemAlertWindow and timestamp are read at call time; every other entry is a
          // constant.
          val status = mapOf(
            "platform" to "android",
            "initialized" to true,
            "canShowWhenLocked" to true,
            "canTurnScreenOn" to true,
            "hasSystemAlertWindow" to Settings.canDrawOverlays(activity),
            "timestamp" to System.currentTimeMillis(),
          )
          result.success(status)
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "❌ Failed to get incoming call status", e)
          result.error("ERROR", e.message, null)
        }
      }

      "forceToForeground" -> {
        try {
          Log.d("MotionMainActivity", "🚀 [CALL_UI_FIX] Forcing app to foreground for incoming call")

          // Applies the same four flags as wakeUpDevice, before the relaunch, so the window
          // already has them when it comes forward.
          activity.window?.apply {
            addFlags(
              WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            )
          }

          Log.d("MotionMainActivity", "✅ [CALL_UI_FIX] Window flags applied")

          // REORDER_TO_FRONT brings an existing MainActivity to the front of its task. SINGLE_TOP
          // delivers the intent through onNewIntent when it is already on top, so no second
          // instance is created. The two extras travel with the intent for the activity to read.
          val intent = Intent(activity, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            putExtra("force_to_foreground", true)
            putExtra("timestamp", System.currentTimeMillis())
          }

          activity.startActivity(intent)

          Log.d("MotionMainActivity", "✅ [CALL_UI_FIX] Activity brought to front without recreation")

          result.success(true)
          Log.d("MotionMainActivity", "✅ [CALL_UI_FIX] App forced to foreground successfully")
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "❌ [CALL_UI_FIX] Failed to force app to foreground", e)
          result.error("ERROR", e.message, null)
        }
      }

      else -> result.notImplemented()
    }
  }

  /**
   * Both request methods reply true whether they opened a settings screen or found the permission
   * already granted. The reply therefore does not show the user's choice; the two can* methods
   * below report the current state.
   */
  private fun handleOverlayPermission(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "requestOverlayPermission" -> {
        try {
          if (!Settings.canDrawOverlays(activity)) {
            Log.d("MotionMainActivity", "📱 Opening overlay permission settings...")
            val intent =
              Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}")).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
              }
            activity.startActivity(intent)
            result.success(true)
          } else {
            Log.d("MotionMainActivity", "📱 Overlay permission already granted")
            result.success(true)
          }
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "❌ Failed to request overlay permission", e)
          result.error("ERROR", e.message, null)
        }
      }

      "requestFullScreenIntentPermission" -> {
        try {
          // Full-screen intents need a user grant from Android 14 (UPSIDE_DOWN_CAKE) onward. Below
          // that, nothing is opened and the reply is true.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (!notificationManager.canUseFullScreenIntent()) {
              Log.d("MotionMainActivity", "📱 Opening full-screen intent permission settings...")
              val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                data = Uri.parse("package:${activity.packageName}")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
              }
              activity.startActivity(intent)
              result.success(true)
            } else {
              Log.d("MotionMainActivity", "📱 Full-screen intent permission already granted")
              result.success(true)
            }
          } else {
            Log.d("MotionMainActivity", "📱 Full-screen intent permission not required on Android < 14")
            result.success(true)
          }
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "❌ Failed to request full-screen intent permission", e)
          result.error("ERROR", e.message, null)
        }
      }

      "canDrawOverlays" -> {
        try {
          val canDraw = Settings.canDrawOverlays(activity)
          Log.d("MotionMainActivity", "📱 Can draw overlays: $canDraw")
          result.success(canDraw)
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "❌ Failed to check overlay permission", e)
          result.error("ERROR", e.message, null)
        }
      }

      "canUseFullScreenIntent" -> {
        try {
          // On Android 13 and lower the answer is true without asking the system, which matches
          // the request method above.
          val canUse = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.canUseFullScreenIntent()
          } else {
            true
          }
          Log.d("MotionMainActivity", "📱 Can use full-screen intent: $canUse (SDK: ${Build.VERSION.SDK_INT})")
          result.success(canUse)
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "❌ Failed to check full-screen intent permission", e)
          result.error("ERROR", e.message, null)
        }
      }

      else -> result.notImplemented()
    }
  }

  /**
   * Reached for every route number not listed in onMethodCall. It reads and writes the activity's
   * screenshot-security, VoIP and call-transition fields, and can send a detection event to
   * Flutter.
   */
  private fun handleScreenSecurity(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "isScreenRecording" -> {
        try {
          // This reports true whenever screenshot security is off, taken from
          // screenshotSecurityEnabled, not from any recording check.
          result.success(!activity.screenshotSecurityEnabled)
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "❌ Failed to check screen recording status", e)
          result.error("ERROR", e.message, null)
        }
      }

      "disableSecurity" -> {
        try {
          // Failures setting the flags are only logged, so this always answers true. inVoIP
          // is set alongside so detection is treated as paused for a call.
          try {
            activity.inVoIP = true
            activity.screenshotSecurityEnabled = false
            Log.d("MotionMainActivity", "🔓 Screenshot security disabled - VoIP call active (detection paused)")
          } catch (e: Exception) {
            Log.e("MotionMainActivity", "❌ Failed to disable screenshot security", e)
          }
          result.success(true)
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "❌ Failed to disable screenshot security", e)
          result.error("ERROR", e.message, null)
        }
      }

      "testScreenshotDetection" -> {
        try {
          Log.d("MotionMainActivity", "🧪 Test screenshot detection called from Flutter")
          // Invokes onScreenshotDetected with no arguments on the activity's screenshotChannel. If
          // that channel is null nothing is sent, but the reply is still true.
          activity.screenshotChannel?.invokeMethod("onScreenshotDetected", null)
          result.success(true)
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "❌ Test screenshot detection failed", e)
          result.error("ERROR", e.message, null)
        }
      }

      "pauseDetection" -> {
        // Each call schedules its own reset and none is cancelled, so a reset posted by an
        // earlier, shorter pause also clears a later one. With the default of 5000 ms at time T,
        // callTransitionEnd becomes T + 5000 and the flag is cleared about 5 s later on the
        // main thread.
        val durationMs = call.argument<Int>("durationMs") ?: 5000
        activity.inCallTransition = true
        // callTransitionEnd is written only here. The reset posted below clears inCallTransition
        // but leaves callTransitionEnd at its last value.
        activity.callTransitionEnd = System.currentTimeMillis() + durationMs
        Log.i("MotionMainActivity", "🔒 Native screenshot detection PAUSED for ${durationMs}ms (call transition)")
        // Resume detection once the pause window has elapsed
        Handler(Looper.getMainLooper()).postDelayed({
          activity.inCallTransition = false
        }, durationMs.toLong())
        // Replies at once. The pause carries on after the reply, until the posted reset runs.
        result.success(null)
      }

      "enableSecurity" -> {
        try {
          // Re-enabling is delegated to the activity. disableSecurity, by contrast, writes the
          // fields itself and also sets inVoIP.
          activity.enableScreenshotSecurity()
          result.success(true)
        } catch (e: Exception) {
          Log.e("MotionMainActivity", "❌ Failed to enable screenshot security", e)
          result.error("ERROR", e.message, null)
        }
      }

      else -> result.notImplemented()
    }
  }

  /**
   * These are the route values for the constructor. Screen security has no constant and is reached
   * by any value not listed here.
   */
  companion object {
    const val ROUTE_AUDIO = 0
    const val ROUTE_CALL = 1
    const val ROUTE_BIOMETRIC = 2
    const val ROUTE_INCOMING_CALL = 3
    const val ROUTE_OVERLAY = 4
  }
}
