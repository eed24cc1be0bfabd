package app.call

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

class ScreenshotObserver(handler: Handler, @JvmField val callback: SupplierTask) :
    ContentObserver(handler) {

    @JvmField
    var lastDetectedMillis = 0L
    @JvmField
    val cooldownMillis = 2000L

    companion object {
        @JvmField
        val SCREENSHOT_KEYWORDS = listOf(
            "screenshot", "screen_shot", "screen-shot",
            "screencapture", "screen_capture",
            "screengrab", "screen_grab",
            "pictures/screenshot", "pictures/screenshots",
            "dcim/screenshot", "dcim/screenshots"
        )
    }

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)
        // A null URI carries nothing to match against, so it is ignored.
        if (uri == null) return

        // Lowercased so keyword and path checks are case-insensitive.
        val uriStr = uri.toString().lowercase()
        android.util.Log.i("ScreenshotObserver", "📸 MediaStore change: $uriStr")

        // Only watch image MediaStore URIs
        if (!uriStr.contains("images/media") && !uriStr.contains("external/images")) {
            return
        }

        // Check if this URI path contains screenshot-related path segments
        val isScreenshot = SCREENSHOT_KEYWORDS.any { keyword -> uriStr.contains(keyword) }

        val now = System.currentTimeMillis()
        // Only firing matches update lastDetectedMillis. Skipped ones do not extend the cooldown
        // window.
        if (isScreenshot && now - lastDetectedMillis > cooldownMillis) {
            lastDetectedMillis = now
            android.util.Log.i("ScreenshotObserver", "📸📸📸 MediaStore screenshot detected! 📸📸📸")
            callback()
        } else if (!isScreenshot) {
            android.util.Log.d("ScreenshotObserver", "📸 New image but no screenshot keyword, skipping (non-screenshot)")
        } else {
            android.util.Log.d("ScreenshotObserver", "📸 MediaStore screenshot but within cooldown, skipping")
        }
    }
}
