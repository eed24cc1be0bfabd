/*
 * Watches MediaStore change notifications and fires the given SupplierTask when a changed image
 * looks like a screenshot. The check looks for keywords in the change URI or in that row's file
 * path and display name. A detection that comes too soon after the previous accepted one is
 * dropped, so a burst of notifications for one capture triggers the callback once.
 */
package app.call

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

class ScreenshotObserver(handler: Handler, @JvmField val callback: SupplierTask) :
    ContentObserver(handler) {

    /**
     * Wall-clock time of the last accepted detection. It starts at 0, so the first match always
     * clears the cooldown.
     */
    @JvmField
    var lastDetectedMillis = 0L
    @JvmField
    val cooldownMillis = 2000L

    companion object {
        /**
         * All entries are lowercase because they are matched as substrings of lowercased text.
         * "screenshot" alone already covers the longer path forms that contain it.
         */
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
        if (uri == null) return

        // Lowercased so keyword matching ignores case in both the URI and the row text.
        val uriStr = uri.toString().lowercase()
        android.util.Log.i("ScreenshotObserver", "📸 MediaStore change: $uriStr")

        // Only watch image MediaStore URIs
        if (!uriStr.contains("images/media") && !uriStr.contains("external/images")) {
            return
        }

        // The change URI usually holds only the row id, so that row's file path and name are
        // matched as well.
        val rowStr = if (uri.lastPathSegment?.toLongOrNull() == null) "" else try {
            (callback.target as? android.content.Context)?.contentResolver
                ?.query(uri, arrayOf("_data", "_display_name"), null, null, null)
                ?.use { if (it.moveToFirst()) "${it.getString(0)} ${it.getString(1)}".lowercase() else "" } ?: ""
        } catch (e: Exception) {
            ""
        }

        // Check if this URI path or the row contains screenshot-related path segments
        val isScreenshot = SCREENSHOT_KEYWORDS.any { keyword -> uriStr.contains(keyword) || rowStr.contains(keyword) }

        val now = System.currentTimeMillis()
        // The comparison is strictly greater, so a match exactly 2000 ms after the last one is
        // skipped. For example, with the last at 10000, a match at 12001 passes.
        if (isScreenshot && now - lastDetectedMillis > cooldownMillis) {
            lastDetectedMillis = now
            android.util.Log.i("ScreenshotObserver", "📸📸📸 MediaStore screenshot detected! 📸📸📸")
            // Runs on the thread of the handler given to the constructor, since ContentObserver
            // dispatches onChange through it.
            callback()
        } else if (!isScreenshot) {
            android.util.Log.d("ScreenshotObserver", "📸 New image but no screenshot keyword, skipping (non-screenshot)")
        } else {
            android.util.Log.d("ScreenshotObserver", "📸 MediaStore screenshot but within cooldown, skipping")
        }
    }
}
