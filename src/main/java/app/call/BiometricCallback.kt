/*
 * Reports the result of a biometric or device-credential prompt back to a pending Flutter method
 * call. A final error and a success each reply with a map holding isSuccess, usedPasscode and
 * error. A single failed match only logs, so the prompt stays open for another try.
 */
package app.call

import androidx.biometric.BiometricPrompt
import io.flutter.plugin.common.MethodChannel

/**
 * Only the two terminal callbacks answer this reply. onAuthenticationFailed never touches it, so
 * the Flutter side waits until the prompt ends.
 */
class BiometricCallback(@JvmField val result: MethodChannel.Result) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        super.onAuthenticationError(errorCode, errString)

        // Return structured response for Flutter
        val response = mapOf(
            "isSuccess" to false,
            "usedPasscode" to false,
            "error" to errString.toString()
        )
        result.success(response)
        android.util.Log.d("MotionMainActivity", "Biometric authentication error: $errString")
    }

    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
        // Authentication failed but don't return yet - let user retry
        android.util.Log.d("MotionMainActivity", "Biometric authentication failed - letting user retry")
    }

    override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
        super.onAuthenticationSucceeded(authResult)

        // Determine if passcode was used based on authentication type
        val usedPasscode = authResult.authenticationType == BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL

        // Return structured response for Flutter
        val response = mapOf(
            "isSuccess" to true,
            "usedPasscode" to usedPasscode,
            "error" to null
        )
        result.success(response)
        android.util.Log.d("MotionMainActivity", "Biometric authentication succeeded")
    }
}
