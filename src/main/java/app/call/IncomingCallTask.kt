/*
 * Runs one of several small actions on an IncomingCallActivity, chosen by an integer code passed
 * at construction. Codes 0 to 2 show the letter avatar, 3 declines on timeout, 4 posts a reject
 * request to the call service, and any other code finishes the activity. Only code 4 does network
 * work, and it reads its credentials from the Flutter shared preferences file.
 */
package app.call

import android.util.Log
import com.zenvinix.motion.IncomingCallActivity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class IncomingCallTask(val activity: IncomingCallActivity, val action: Int) :
    Runnable {
    override fun run() {
        when (action) {
            0, 1, 2 -> {
                activity.showLetterAvatar()
            }

            3 -> {
                Log.d("IncomingCallActivity", "⏰ Call timeout - auto declining")
                activity.declineCall()
            }

            4 -> {
                val incomingCallActivity = this.activity as IncomingCallActivity

                try {
                    // The Flutter shared_preferences plugin stores its values in this file, with
                    // each key prefixed by flutter.; mode 0 is MODE_PRIVATE.
                    val prefs = incomingCallActivity.getSharedPreferences("FlutterSharedPreferences", 0)
                    val token = prefs.getString("flutter.auth_token", null)
                    // The call service's base address is a setting beside the token
                    val baseUrl = prefs.getString("flutter.api_base_url", null) ?: "https://api.callservice.example"

                    // The request is sent only with a token and non-empty call and caller ids.
                    // Otherwise a warning logs whether the token exists, not its value.
                    if (token != null && incomingCallActivity.callId.isNotEmpty() && incomingCallActivity.callerId.isNotEmpty()) {
                        val url = URL("$baseUrl/api/calls/reject")
                        val connection = url.openConnection() as HttpURLConnection
                        connection.requestMethod = "POST"
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.setRequestProperty("Authorization", "Bearer $token")
                        connection.connectTimeout = 5000
                        connection.readTimeout = 5000
                        connection.doOutput = true

                        // Built with JSONObject so the ids are escaped properly
                        val json = JSONObject()
                            .put("callId", incomingCallActivity.callId)
                            .put("callerId", incomingCallActivity.callerId)
                            .put("reason", "declined")
                            .toString()
                        connection.outputStream.use { os -> os.write(json.toByteArray(Charsets.UTF_8)) }

                        // Reading responseCode makes the connection finish the request, so the
                        // POST completes here and its status is logged.
                        Log.d(
                            "IncomingCallActivity",
                            "✅ HTTP reject sent: ${connection.responseCode}"
                        )
                        connection.disconnect()
                    } else {
                        Log.w(
                            "IncomingCallActivity",
                            "⚠️ Cannot send HTTP reject: token=${token != null}, callId=${incomingCallActivity.callId}, callerId=${incomingCallActivity.callerId}"
                        )
                    }
                } catch (e: java.lang.Exception) {
                    Log.e("IncomingCallActivity", "❌ HTTP reject failed: $e")
                }
            }

            else -> {
                this.activity.finish()
            }
        }
    }
}
