/*
 * Removes a screenshot from the shared image collection by finding its MediaStore row through the
 * exact file path. The first pass runs with mode 0. If that pass finds no row, it posts a mode 1
 * copy one second later on the main looper, and mode 1 never posts again. From API 30, removal
 * goes through a system consent dialog started on the activity with request code 9999, so the file
 * is removed only after the user confirms. Older versions delete the row directly.
 */
package app.call

import com.zenvinix.motion.MainActivity

// Mode 0 asks to delete the screenshot and retries once later in mode 1 if it is not indexed yet.
class ScreenshotDeleter private constructor(
    @JvmField val mode: Int,
    @JvmField val activity: MainActivity,
    @JvmField val path: String
) : Runnable {
    /**
     * Argument order alone picks the mode: activity first builds mode 1, the single retry pass.
     */
    constructor(activity: MainActivity, path: String) : this(1, activity, path)
    /**
     * Path first builds mode 0, the first attempt and the only one that may schedule a retry.
     */
    constructor(path: String, activity: MainActivity) : this(0, activity, path)

    override fun run() {
        when (mode) {
            0 -> {
                val filePath = arrayOf(path)
                try {
                    android.util.Log.i(
                        "MotionMainActivity",
                        "🗑️ Attempting to delete screenshot: $path"
                    )
                    val contentResolver = activity.contentResolver
                    val contentUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    // Matches only a row whose _data column equals the path exactly; any
                    // difference in the string finds no row and leads to the retry branch.
                    val cursor =
                        contentResolver.query(contentUri, arrayOf("_id"), "_data = ?", filePath, null)
                    if (cursor != null && cursor.moveToFirst()) {
                        val id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
                        // Builds the URI of that single row, e.g. id 42 gives the external images
                        // collection URI followed by /42.
                        val imageUri = android.net.Uri.withAppendedPath(contentUri, id.toString())
                        // Closed as soon as the id is read, before any dialog or delete; the
                        // not-found branch closes it separately.
                        cursor.close()
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                            // The returned PendingIntent carries the system consent screen that
                            // deletes the listed URI once the user approves.
                            val pendingIntent = android.provider.MediaStore.createDeleteRequest(
                                activity.contentResolver,
                                listOf(imageUri)
                            )
                            try {
                                // The outcome arrives later in the activity's result callback
                                // under request code 9999; this task does not wait for it.
                                activity.startIntentSenderForResult(
                                    pendingIntent.intentSender, 9999,
                                    null, 0, 0, 0
                                )
                                android.util.Log.i(
                                    "MotionMainActivity",
                                    "🗑️ Delete request sent for screenshot (user will see consent dialog)"
                                )
                            } catch (e: Exception) {
                                android.util.Log.w(
                                    "MotionMainActivity",
                                    "⚠️ Delete request failed: ${e.message}"
                                )
                                // When the dialog cannot be launched, a direct delete is tried
                                // instead. If that throws too, the outer catch logs it and nothing
                                // is retried.
                                val deleted =
                                    activity.contentResolver.delete(imageUri, null, null)
                                android.util.Log.i(
                                    "MotionMainActivity",
                                    "🗑️ Fallback delete result: $deleted rows"
                                )
                            }
                        } else {
                            // Returns the number of rows removed, 0 when nothing matched.
                            val deleted = activity.contentResolver.delete(imageUri, null, null)
                            android.util.Log.i(
                                "MotionMainActivity",
                                "🗑️ Screenshot deleted via ContentResolver: $deleted rows"
                            )
                        }
                    } else {
                        cursor?.close()
                        android.util.Log.w(
                            "MotionMainActivity",
                            "⚠️ Screenshot not found in MediaStore yet, retrying..."
                        )
                        // Posts the activity-first constructor, which is mode 1, so a path gets at
                        // most one retry, one second later.
                        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                            ScreenshotDeleter(
                                activity,
                                path
                            ), 1000
                        )
                    }
                } catch (e: Exception) {
                    // Any exception from the query, the id lookup or the delete ends this attempt
                    // with a log and no retry.
                    android.util.Log.e(
                        "MotionMainActivity",
                        "❌ Failed to delete screenshot: ${e.message}"
                    )
                }
            }
            else -> {
                val filePath = arrayOf(path)
                try {
                    val contentResolver = activity.contentResolver
                    val contentUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    val cursor =
                        contentResolver.query(contentUri, arrayOf("_id"), "_data = ?", filePath, null)
                    if (cursor != null && cursor.moveToFirst()) {
                        val id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
                        val imageUri = android.net.Uri.withAppendedPath(contentUri, id.toString())
                        cursor.close()
                        // From API 30 the retry asks for consent too, since deleting another
                        // app's screenshot directly throws. Older versions delete directly.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                            val pendingIntent = android.provider.MediaStore.createDeleteRequest(
                                activity.contentResolver,
                                listOf(imageUri)
                            )
                            // Unlike mode 0, a failure to launch the dialog here gets no
                            // direct-delete fallback and goes straight to the outer catch.
                            activity.startIntentSenderForResult(
                                pendingIntent.intentSender, 9999,
                                null, 0, 0, 0
                            )
                            android.util.Log.i("MotionMainActivity", "🗑️ Retry delete request sent for $path")
                            // Skips the direct delete below, which on these versions would run
                            // only after the user's choice.
                            return
                        }
                        val deleted = activity.contentResolver.delete(imageUri, null, null)
                        android.util.Log.i(
                            "MotionMainActivity",
                            "🗑️ Retry delete result: $deleted rows for $path"
                        )
                    } else {
                        // No further attempt follows, so a file not indexed within about a second
                        // stays in place.
                        cursor?.close()
                        android.util.Log.w(
                            "MotionMainActivity",
                            "⚠️ Screenshot still not found in MediaStore: $path"
                        )
                    }
                } catch (e: Exception) {
                    android.util.Log.e("MotionMainActivity", "❌ Retry delete failed: ${e.message}")
                }
            }
        }
    }
}
