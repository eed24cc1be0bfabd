package app.call

import android.app.Activity
import android.os.Build
import androidx.annotation.RequiresApi
import com.zenvinix.motion.MainActivity

/**
 * Android 14's screen-capture callback: the system reports each screenshot of the activity.
 */
@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
class ScreenCaptureListener(@JvmField val activity: MainActivity) : Activity.ScreenCaptureCallback {
    override fun onScreenCaptured() {
        activity.onScreenshotDetected("ScreenCaptureCallback", null)
    }
}
