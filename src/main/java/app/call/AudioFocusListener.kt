package app.call

import android.media.AudioManager
import android.util.Log

/**
 * The focus-change listener of MainActivity's audio focus request. It only logs each change.
 */
class AudioFocusListener : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        Log.d("MotionMainActivity", "🎤 Audio focus changed: $focusChange")
    }
}
