package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.util.Log
import com.zenvinix.motion.MainActivity

/**
 * Receives android.media.VOLUME_CHANGED_ACTION for MainActivity. A music volume that drops below
 * the activity's initialVolume counts as a screenshot signal (Volume Down is half of the key
 * combo), under the same gate as the key signals. The new value then becomes initialVolume.
 */
class VolumeReceiver(@JvmField val activity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val now = System.currentTimeMillis()
        val detectionActive = activity.screenshotSecurityEnabled && !activity.inVoIP && !activity.inCallTransition &&
            now - activity.lastSecurityEnableTime > activity.securityWarmupMs
        Log.d("MotionMainActivity", "📻 Volume changed: ${activity.initialVolume} -> $volume")
        if (volume < activity.initialVolume && detectionActive) {
            Log.i("MotionMainActivity", "📸📸📸 Volume drop - possible screenshot attempt!")
            activity.onScreenshotDetected("VolumeChange", null)
        }
        activity.initialVolume = volume
    }
}
