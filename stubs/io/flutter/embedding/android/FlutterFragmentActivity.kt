// Stand-in for the Flutter engine (it can't be had here): the host activity, with only what the app calls.
package io.flutter.embedding.android

import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * Creates one engine and hands it to [configureFlutterEngine] once, when the activity first
 * starts (after onCreate). The engine stays reachable so that a test or the example can play Dart.
 */
open class FlutterFragmentActivity : FragmentActivity() {
    var flutterEngine: FlutterEngine? = null
        private set

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onStart() {
        super.onStart()
        if (flutterEngine == null) {
            flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
        }
    }
}
