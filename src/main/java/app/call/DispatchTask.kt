package app.call

import android.app.job.JobParameters
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import io.flutter.plugin.common.MethodChannel

// Runs one of several deferred actions, selected by kind, on the given target and argument.
class DispatchTask(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val argument: Any?
) : Runnable {
    /**
     * Each kind casts target and argument to fixed types. A mismatched pair throws
     * ClassCastException when the task runs, not when it is posted.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val self  = target as com.zenvinix.motion.IncomingCallActivity
                val bmp   = argument as android.graphics.Bitmap
                self.profileImageView.setImageBitmap(bmp)
                android.util.Log.d("IncomingCallActivity", "✅ Profile image loaded")
            }
            1 -> {
                val self     = target as com.zenvinix.motion.MainActivity
                android.util.Log.d("MotionMainActivity", "📞 [ZEGO_CALL] Retry check - Flutter ready: ${self.flutterReady}")
                val ready    = self.flutterReady
                val callback = argument as ReadyCallback
                // Readiness is checked only once here. If it is not ready, the callback is handed
                // to a PayloadSendTask posted 1500 ms later, and this task is not posted again.
                if (ready) {
                    callback.invoke()
                } else {
                    android.util.Log.d("MotionMainActivity", "📞 [ZEGO_CALL] Still not ready, final retry in 1500ms...")
                    self.handler.postDelayed(PayloadSendTask(callback, 1), 1500)
                }
            }
            4 -> {
                // A null result is skipped without a reply. The argument must be Serializable or
                // null.
                val callback = target as MethodChannel.Result?
                if (callback != null) {
                    callback.success(argument as java.io.Serializable?)
                }
            }
            23 -> {
                // Passing false asks for no reschedule, so the scheduler will not rerun this job.
                val service = target as JobInfoSchedulerService
                val params = argument as JobParameters?
                service.jobFinished(params, false)
            }
        }
    }
}
