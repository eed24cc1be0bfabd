/*
 * Launches MainActivity and fires each screenshot signal in turn: a new file in the Screenshots
 * folder, MediaStore change notifications, the screen capture callback, a volume drop, key
 * presses, a rapid pause and resume, and a brief loss of focus. Each test checks which
 * detectionMethod values reached Dart through onScreenshotDetected. The rest check the gates that
 * hold signals back: the warm-up after security is enabled, the grace after returning from
 * background, the pauseDetection window with its cooldown, and disabled security. MediaStandIn
 * stands in for the media provider when a change carries only a row id, or when a screenshot has
 * to be deleted through a consent request.
 */
package com.zenvinix.motion

import android.app.Activity
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.media.AudioManager
import android.os.Environment
import android.provider.MediaStore
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Each screenshot source ends in onScreenshotDetected, which tells Dart on com.motion/native. */
@RunWith(RobolectricTestRunner::class)
class ScreenshotDetectionTest {
    /**
     * Dart uses this channel to pause, disable and enable detection.
     */
    private val security = "com.motion/screenshot_security"

    /**
     * Collects only the detectionMethod of each report, in the order sent, so a test can compare
     * the whole list.
     */
    private fun detections(activity: MainActivity) =
        activity.dart.sent("onScreenshotDetected").map { (it as Map<*, *>)["detectionMethod"] }

    /** Lets the 8 s warm-up after enabling security pass. */
    private fun warmedUp(activity: MainActivity) = activity.apply { lastSecurityEnableTime -= 9000 }

    /**
     * Sends the event through the activity's own dispatchKeyEvent, the path where key-based
     * detection runs.
     */
    private fun key(activity: MainActivity, action: Int, code: Int) = activity.dispatchKeyEvent(KeyEvent(action, code))

    /** Power, then Volume Down at once. */
    private fun keyCombo(activity: MainActivity) {
        // Both keys go down with no key-up between them, which counts as the combo.
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER)
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
        idle()
    }

    @Test
    fun newFileInScreenshotsFolderIsReportedButNotAPendingOne() {
        // The observed folder is created before launch so that it exists when the activity starts
        // watching.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots")
        folder.mkdirs()
        val activity = launchMain().get()
        // Files named with a ".pending-" prefix are ignored; the 300 ms sleep gives the observer
        // thread time to report it if it were going to.
        File(folder, ".pending-1-Screenshot.png").writeText("x")
        Thread.sleep(300)
        idle()
        assertEquals(emptyList<Any>(), detections(activity))
        File(folder, "Screenshot_1.png").writeText("x")
        // FileObserver events come from another thread, so the test polls the main looper rather
        // than idling once.
        awaitMain { detections(activity).isNotEmpty() }
        assertEquals(listOf("FileObserver"), detections(activity))
    }

    @Test
    fun mediaStoreScreenshotIsReportedButNotAnotherImage() {
        val activity = launchMain().get()
        // Only a change whose path names a Screenshot file counts; IMG_1.jpg is ignored.
        activity.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("IMG_1.jpg").build(), null)
        idle()
        assertEquals(emptyList<Any>(), detections(activity))
        activity.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("Screenshot_1.png").build(), null)
        idle()
        assertEquals(listOf("MediaStore"), detections(activity))
    }

    /** Plays the media provider: row 7 is a screenshot, found once [misses] lookups have missed. */
    class MediaStandIn : ContentProvider() {
        var misses = 0
        var lookups = 0
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf("_id", "_data", "_display_name")).apply {
                if (lookups++ >= misses) addRow(arrayOf(7L, "/storage/emulated/0/Pictures/Screenshots/Screenshot_7.png", "Screenshot_7.png"))
            }
        override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
            putParcelable("result", PendingIntent.getActivity(context, 0, Intent(method), PendingIntent.FLAG_IMMUTABLE))
        }
        override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = throw SecurityException("owned by another app")
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun mediaStoreChangeWithOnlyTheRowIdIsMatchedByTheRowsPath() {
        // Registered under MediaStore.AUTHORITY, so the activity's resolver queries go to this
        // provider.
        Robolectric.setupContentProvider(MediaStandIn::class.java, MediaStore.AUTHORITY)
        val activity = launchMain().get()
        // The change URI ends in row id 7 only, so detection depends on the path of the row that
        // query returns.
        activity.contentResolver.notifyChange(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7), null)
        idle()
        assertEquals(listOf("MediaStore"), detections(activity))
    }

    @Test
    fun screenshotFoundOnlyOnTheRetryIsDeletedThroughTheConsentRequest() {
        val media = Robolectric.setupContentProvider(MediaStandIn::class.java, MediaStore.AUTHORITY).apply { misses = 1 }
        val activity = launchMain().get()
        activity.onScreenshotDetected("FileObserver", "/storage/emulated/0/Pictures/Screenshots/Screenshot_7.png")
        // Idling 1.5 s lets the delayed second lookup run; that lookup finds the row, and deletion
        // then goes through an IntentSender request with code 9999.
        idle(1500)
        assertEquals(2, media.lookups)
        assertEquals(9999, shadowOf(activity).lastIntentSenderRequest?.requestCode)
    }

    @Test
    fun screenCaptureCallbackIsReported() {
        val activity = launchMain().get()
        // The callback is read from the private captureListener field and invoked directly.
        ReflectionHelpers.getField<Activity.ScreenCaptureCallback>(activity, "captureListener").onScreenCaptured()
        idle()
        assertEquals(listOf("ScreenCaptureCallback"), detections(activity))
    }

    @Test
    fun volumeDropIsReportedAfterWarmUp() {
        val activity = launchMain().get()
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Each step sets the music volume, sends the volume-change broadcast and returns
        // everything reported so far.
        val changeTo = { volume: Int ->
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
            activity.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
            idle()
            detections(activity)
        }
        // The drops to 8 and then 5 come during the warm-up and are not reported; after warm-up
        // the drop to 3 is reported, and initialVolume becomes 3.
        assertEquals(emptyList<Any>(), changeTo(8))
        assertEquals(emptyList<Any>(), changeTo(5))
        warmedUp(activity)
        assertEquals(listOf("VolumeChange"), changeTo(3))
        assertEquals(3, activity.initialVolume)
    }

    @Test
    fun powerThenVolumeDownIsReportedOnlyAfterWarmUp() {
        val activity = launchMain().get()
        keyCombo(activity)
        assertEquals(emptyList<Any>(), detections(activity))
        warmedUp(activity)
        keyCombo(activity)
        assertEquals(listOf("KeyCombo"), detections(activity))
    }

    @Test
    fun briefVolumeDownPressCountsOnlyBetween50And400Ms() {
        val activity = warmedUp(launchMain().get())
        // A Volume Up press first, so that the host's own key handling is loaded before timing
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)
        // The list is cumulative, so the third case shows exactly one report: holding for 0 ms or
        // 450 ms falls outside the window, and 100 ms falls inside it. Real sleeps are used, so
        // the activity times the press by the wall clock.
        for ((heldMs, reported) in listOf(0L to emptyList(), 450L to emptyList(), 100L to listOf("VolumeDownBrief"))) {
            key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
            Thread.sleep(heldMs)
            key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)
            idle()
            assertEquals(reported, detections(activity))
        }
    }

    @Test
    fun rapidPauseResumeAndBriefFocusLossAreReported() {
        val controller = launchMain()
        val activity = warmedUp(controller.get())
        // A pause followed at once by a resume, without a stop, is read as RapidResume.
        controller.pause().resume()
        idle()
        assertEquals(listOf("RapidResume"), detections(activity))

        // A second activity is used so that the RapidResume report from the first cannot mix into
        // this list.
        val second = warmedUp(launchMain().get())
        second.onWindowFocusChanged(false)
        second.onWindowFocusChanged(true)
        idle()
        assertEquals(listOf("WindowFocusChange"), detections(second))
    }

    @Test
    fun returnFromBackgroundIsNoRapidResumeAndStartsTheGrace() {
        val controller = launchMain()
        val activity = warmedUp(controller.get())
        // A full stop and restart does not count as a rapid resume; it starts a grace period that
        // holds back the key combo.
        controller.pause().stop().restart().start().resume()
        keyCombo(activity)
        assertEquals(emptyList<Any>(), detections(activity))
        // File and MediaStore signals are not held back by the grace
        activity.onScreenshotDetected("MediaStore", null)
        idle()
        assertEquals(listOf("MediaStore"), detections(activity))
    }

    @Test
    fun pauseWindowThenCooldownHoldSignalsBack() {
        val activity = launchMain().get()
        // Pauses detection for 100 ms, during which the FileObserver signal is dropped.
        activity.dart.callFromDart(security, "pauseDetection", mapOf("durationMs" to 100))
        activity.onScreenshotDetected("FileObserver", null)
        idle()
        assertEquals(emptyList<Any>(), detections(activity))
        Thread.sleep(150)
        // Once the pause has ended, the first signal is reported and the MediaStore one right
        // after it is held back by the cooldown.
        idle(100)
        activity.onScreenshotDetected("FileObserver", null)
        activity.onScreenshotDetected("MediaStore", null)
        idle()
        assertEquals(listOf("FileObserver"), detections(activity))
    }

    @Test
    fun disabledSecurityThenPostCallTransitionHoldSignalsBack() {
        val activity = launchMain().get()
        // The signal sent while security is disabled is dropped, and so is the one sent right
        // after security is enabled again.
        activity.dart.callFromDart(security, "disableSecurity")
        activity.onScreenshotDetected("FileObserver", null)
        activity.dart.callFromDart(security, "enableSecurity")
        activity.onScreenshotDetected("FileObserver", null)
        idle()
        assertEquals(emptyList<Any>(), detections(activity))
    }
}
