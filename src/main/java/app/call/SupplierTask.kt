/*
 * Returns a value chosen by kind. Kind 0 gives the incoming-call activity's default vibrator. Kind
 * 1 reports a MediaStore screenshot to the main activity and returns Unit, as the callback
 * ScreenshotObserver invokes.
 */
package app.call

// Produces one of several values, selected by kind, from the given target.
class SupplierTask(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val activity = target as com.zenvinix.motion.IncomingCallActivity
                // From API 31 the vibrator is reached through VibratorManager; older versions use
                // the VIBRATOR_SERVICE lookup.
                return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    val vibratorManager =
                        activity.getSystemService(android.content.Context.VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager
                    vibratorManager.getDefaultVibrator()
                } else {
                    activity.getSystemService(android.content.Context.VIBRATOR_SERVICE) as android.os.Vibrator
                }
            }
            1 -> {
                val self = target as com.zenvinix.motion.MainActivity
                self.onScreenshotDetected("MediaStore", null)
                return Unit
            }
        }
        // Any other kind yields null.
        return null
    }
}
