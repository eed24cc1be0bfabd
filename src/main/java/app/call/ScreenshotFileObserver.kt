package app.call

import android.os.FileObserver
import android.util.Log
import com.zenvinix.motion.MainActivity
import java.io.File

/**
 * Watches one screenshots folder. A new file there, other than a hidden or pending one, is
 * reported with its full path, so onScreenshotDetected also deletes it.
 */
@Suppress("DEPRECATION")
class ScreenshotFileObserver(
    @JvmField val directory: String,
    @JvmField val activity: MainActivity
) : FileObserver(directory, CREATE or MOVED_TO) {

    override fun onEvent(event: Int, path: String?) {
        // Screenshots are first written as hidden ".pending-..." files and then renamed
        if (path == null || path.startsWith(".")) return
        val fullPath = File(directory, path).absolutePath
        Log.i("MotionMainActivity", "📸 New file in screenshots folder: $fullPath")
        activity.onScreenshotDetected("FileObserver", fullPath)
    }
}
