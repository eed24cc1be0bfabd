/*
 * Drives IncomingCallActivity under Robolectric with the extras its launchers set, checking the
 * rendered caller, the ring, accept, decline, the 30 s timeout and dismissal from Dart. A loopback
 * HTTP server answers both the photo requests and the call API, logging each request into a queue
 * that the tests poll. savePrefs writes the token and base URL that the reject reads from
 * Flutter's preferences file.
 */
package com.zenvinix.motion

import android.content.Context
import android.content.Intent
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import call.CallUiLauncher
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The incoming-call screen as Android starts it from showIncomingCall's or the push's extras. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: HttpServer? = null
    /**
     * A blocking queue is used because the server's handler thread adds entries while the test
     * thread polls with a timeout.
     */
    private val requests = LinkedBlockingQueue<String>()

    @After
    fun stopServer() {
        // Stops the server with no delay. A test that never called serve leaves server null, so
        // nothing runs.
        server?.stop(0)
    }

    /** A loopback server: /photo.png answers the launcher icon, anything else 404; it logs each request. */
    private fun serve(): String {
        val photo = app.resources.openRawResource(R.mipmap.ic_launcher).readBytes()
        // Port 0 lets the system pick a free port and backlog 0 takes the default. The port
        // actually bound is read back when the base URL is built.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val body = exchange.requestBody.readBytes().decodeToString()
                // Each entry has the form "METHOD URI Authorization body". A missing Authorization
                // header shows up as the text null.
                requests.add("${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("Authorization")} $body")
                if (exchange.requestURI.path == "/photo.png") {
                    exchange.sendResponseHeaders(200, photo.size.toLong())
                    exchange.responseBody.write(photo)
                } else {
                    // A response length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            start()
        }
        return "http://127.0.0.1:${server!!.address.port}"
    }

    private fun launch(photoUrl: String? = null, payload: String? = null): ActivityController<IncomingCallActivity> {
        // A null photo URL or payload is stored as a null extra, so getStringExtra returns null
        // and the activity takes the letter-avatar branch. setup() runs create, start and resume,
        // so the vibration and the timeout are already armed when this returns.
        val intent = Intent(app, IncomingCallActivity::class.java).putExtra("callId", "c1").putExtra("callerId", "u1")
            .putExtra("callerName", "ada").putExtra("isVideoCall", true)
            .putExtra("callerProfileUrl", photoUrl).putExtra("zegoPayload", payload)
        return Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup()
    }

    private fun IncomingCallActivity.letterAvatar() = findViewById<TextView>(R.id.letterAvatar)
    private fun IncomingCallActivity.vibrating() = shadowOf(getSystemService(Vibrator::class.java)).isVibrating

    private fun savePrefs(vararg entries: Pair<String, String>) {
        // The file name and the "flutter." key prefix match how Flutter's shared_preferences
        // plugin stores values. commit() writes synchronously, so the background reject sees the
        // values.
        val editor = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        entries.forEach { editor.putString(it.first, it.second) }
        editor.commit()
    }

    @Test
    fun showsCallerAndLetterAvatarWithoutPhotoWhileRinging() {
        val activity = launch().get()
        assertEquals("ada", activity.findViewById<TextView>(R.id.callerName).text.toString())
        assertEquals("Video call", activity.findViewById<TextView>(R.id.callType).text.toString())
        // showLetterAvatar upper-cases the first letter of "ada" to "A".
        assertEquals("A", activity.letterAvatar().text.toString())
        assertEquals(View.VISIBLE, activity.letterAvatar().visibility)
        assertEquals(View.GONE, activity.profileImageView.visibility)
        assertTrue(activity.vibrating())
        assertEquals(activity, IncomingCallActivity.activityRef?.get())
    }

    @Test
    fun photoFromServerFillsBothImagesAndA404GivesTheAvatar() {
        val base = serve()
        val activity = launch("$base/photo.png").get()
        // The result is polled because the photo loads on a separate thread.
        assertTrue(awaitMain { activity.profileImageView.drawable != null })
        assertNotNull(activity.findViewById<ImageView>(R.id.profileImageBlur).drawable)
        assertEquals(View.GONE, activity.letterAvatar().visibility)

        // The server answers /missing.png with 404, so the load fails and the letter avatar shows
        // instead.
        val missing = launch("$base/missing.png").get()
        assertTrue(awaitMain { missing.letterAvatar().visibility == View.VISIBLE })
        assertNull(missing.profileImageView.drawable)
    }

    @Test
    fun acceptOpensMainActivityWithTheCallAction() {
        val activity = launch(payload = "{\"type\":1}").get()
        activity.findViewById<View>(R.id.acceptButton).performClick()
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("accept", main.getStringExtra("call_action"))
        assertEquals("c1", main.getStringExtra("call_id"))
        assertEquals("u1", main.getStringExtra("caller_id"))
        assertEquals("ada", main.getStringExtra("caller_name"))
        assertTrue(main.getBooleanExtra("is_video_call", false))
        assertTrue(main.getBooleanExtra("show_call_screen", false))
        // The payload is passed through unchanged under the same key.
        assertEquals("{\"type\":1}", main.getStringExtra("zegoPayload"))
        assertTrue(activity.isFinishing)
        assertFalse(activity.vibrating())
    }

    @Test
    fun declinePostsTheRejectWithTheSavedTokenAndRemovesTheNotification() {
        savePrefs("flutter.auth_token" to "t0k", "flutter.api_base_url" to serve())
        // Posting the notification first lets the test check that declineCall cancels it by
        // "c1".hashCode().
        CallUiLauncher.showIncomingCall(app, "c1", "ada", "u1", true, null, null)
        val activity = launch().get()
        activity.findViewById<View>(R.id.declineButton).performClick()
        // The reject runs off the main thread, so the request is polled for up to 5 s. It carries
        // the saved token as a Bearer header, and its body names the call, the caller and the
        // declined reason.
        assertEquals(
            "POST /api/calls/reject Bearer t0k {\"callId\":\"c1\",\"callerId\":\"u1\",\"reason\":\"declined\"}",
            requests.poll(5, TimeUnit.SECONDS)
        )
        assertNull(notifications(app).getNotification("c1".hashCode()))
        assertTrue(activity.isFinishing)
        assertFalse(activity.vibrating())
    }

    @Test
    fun ringTimeoutDeclinesAndWithoutATokenPostsNothing() {
        savePrefs("flutter.api_base_url" to serve())
        val activity = launch().get()
        // At 29 s, one second short of the timeout, the screen is still up. The next second fires
        // the timeout and closes it.
        idle(29_000)
        assertFalse(activity.isFinishing)
        idle(1_000)
        assertTrue(activity.isFinishing)
        // With no flutter.auth_token saved, the timeout decline sends no request at all.
        assertNull(requests.poll(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun dartDismissesTheLiveScreen() {
        val screen = launch().get()
        val dart = launchMain().get().dart
        // The answer is true because the screen launched above is still the one activityRef holds.
        assertEquals(true, dart.callFromDart("com.motion/incoming_call", "dismissIncomingCall").value)
        idle()
        assertTrue(screen.isFinishing)
    }
}
