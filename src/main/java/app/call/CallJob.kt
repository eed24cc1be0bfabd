/*
 * Runs one of two deferred jobs chosen at construction. The MainActivity constructor sets kind 1,
 * which forwards a payload string to the Flutter side over the activity's mainChannel. The
 * IncomingCallActivity constructor sets kind 0, which downloads an image URL and shows it on the
 * incoming call screen. Both share the single invoke entry point, and target is cast to the
 * activity type that the kind's constructor stored, so the two always match. Image results reach
 * views only through runOnUiThread, and every image failure path falls back to showLetterAvatar.
 */
package app.call

import android.graphics.BitmapFactory
import android.util.Log
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.zenvinix.motion.IncomingCallActivity
import com.zenvinix.motion.MainActivity
import com.zenvinix.motion.R
import java.net.HttpURLConnection
import java.net.URL

/**
 * kind selects the branch in invoke, target is the activity it acts on, and data is either the
 * payload or the image URL depending on kind; keeping this constructor private stops kind and
 * activity type from being mixed.
 */
class CallJob private constructor(val kind: Int, val target: FragmentActivity, val data: String) :
    ReadyCallback {

    constructor(activity: MainActivity, payload: String) : this(1, activity, payload)

    constructor(imageUrl: String, activity: IncomingCallActivity) : this(0, activity, imageUrl)

    override fun invoke(): Any? {
        when (kind) {

            // ---------------- ZegoCloud call invitation ----------------
            1 -> {
                val mainActivity = this.target as MainActivity

                Log.d(
                    "MotionMainActivity",
                    "📞 [ZEGO_CALL] Sending ZegoCloud payload to Flutter..."
                )
                Log.d(
                    "MotionMainActivity",
                    "📞 [ZEGO_CALL] methodChannel is null: ${mainActivity.mainChannel == null}"
                )
                // The safe call skips sending when mainChannel is null; the payload travels as a
                // one-entry map under the key payload.
                mainActivity.mainChannel?.invokeMethod(
                    "onZegoCallInvitation",
                    mapOf("payload" to this.data),
                )
                // Returns the Int from Log.d as the Any? result, so this branch yields a number
                // rather than Unit.
                return Log.d("MotionMainActivity", "📞 [ZEGO_CALL] ✅ Payload sent to Flutter")
            }

            // ---------------- Profile image loader ----------------
            0 -> {
                val payload = this.data
                val mainActivity = this.target as IncomingCallActivity

                try {
                    val connection =
                        URL(payload).openConnection() as HttpURLConnection
                    connection.doInput = true
                    // Five-second limits on connecting and on reading bound how long this job
                    // waits before the fallback avatar is shown.
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    connection.connect()

                    val responseCode = connection.responseCode

                    // Anything but 200 counts as failure: a 404, for example, logs HTTP 404, shows
                    // the letter avatar and returns before any body is read.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        Log.e(
                            "IncomingCallActivity",
                            "❌ Profile image HTTP $responseCode"
                        )
                        mainActivity.runOnUiThread { mainActivity.showLetterAvatar() }
                        connection.disconnect()
                        return Unit
                    }

                    val inputStream = connection.inputStream

                    // decodeStream returns null when the bytes are not an image it can decode,
                    // which leads to the else branch below.
                    val profileBitmap = BitmapFactory.decodeStream(inputStream)

                    inputStream.close()
                    connection.disconnect()

                    if (profileBitmap != null) {
                        // View updates are posted to the UI thread, and the same bitmap fills both
                        // the main profile view and the blurred background view.
                        mainActivity.runOnUiThread {
                            mainActivity.profileImageView.setImageBitmap(profileBitmap)
                            mainActivity.findViewById<ImageView>(R.id.profileImageBlur)
                                .setImageBitmap(profileBitmap)
                        }
                    } else {
                        Log.e(
                            "IncomingCallActivity",
                            "❌ Profile image decode returned null"
                        )
                        mainActivity.runOnUiThread { mainActivity.showLetterAvatar() }
                    }

                } catch (e: Exception) {
                    Log.e(
                        "IncomingCallActivity",
                        "❌ Failed to load profile image: ${e.message}"
                    )
                    mainActivity.runOnUiThread { mainActivity.showLetterAvatar() }
                }
            }
        }
        return Unit
    }
}
